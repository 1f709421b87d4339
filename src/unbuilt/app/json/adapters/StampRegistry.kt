/*
 * Indexes adapters by key and stamps parcels with all registered adapters.
 */
package app.json.adapters

import logging.Logger
import messaging.Parcel
import parcels.StampedParcel

class StampRegistry {
	val stamps = mutableMapOf<String, BaseAdapter>()

	fun addStamps(stamps: List<BaseAdapter>) {

		// On duplicate keys, later adapters win, including over keys already registered.
		this.stamps += stamps.associateBy {
			it.key()
		}
	}

	fun createParcel(parcel: Parcel): StampedParcel {

		// Already-stamped parcels are returned unchanged, so they are not wrapped twice.
		if (parcel is StampedParcel) {
			return parcel
		}

		Logger.info(
			"Messaging",
			"Creating parcel stamps",
			"Available Stamps" to stamps.keys
		)

		return StampedParcel(parcel, stamps.values.toList())
	}
}
