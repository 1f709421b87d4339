/*
 * Adds map-backed adapters in two forms: DirectMapAdapter calls items() on every write, while
 * LazyMapAdapter calls it once and reuses that map for later writes and cachedItems().
 */
package app.json.adapters

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import serialization.MoshiWriters

sealed class MapAdapter: BaseAdapter() {
	abstract fun items(): Map<*, *>

	abstract class DirectMapAdapter: MapAdapter() {
		final override fun toJson(
			moshi: Moshi,
			writer: JsonWriter
		) {
			MoshiWriters.writeMap(moshi, writer, items())
		}
	}

	abstract class LazyMapAdapter: MapAdapter() {
		// Items are computed once on first use and then reused.
		private val lazyItems = lazy { items() }
		/**
		 * This private property shares its name with items(), and its getter reads the lazy value,
		 * so the first access calls items().
		 */
		private val items: Map<*, *>
			get() = lazyItems.value

		final override fun toJson(
			moshi: Moshi,
			writer: JsonWriter
		) {
			MoshiWriters.writeMap(moshi, writer, items)
		}

		fun cachedItems(): Map<*, *> = items
	}
}
