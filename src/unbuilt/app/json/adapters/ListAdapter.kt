/*
 * Adds list-backed adapters, where DefaultListAdapter writes items() through
 * MoshiWriters.writeList, so subclasses supply only key() and items().
 */
package app.json.adapters

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import serialization.MoshiWriters

sealed class ListAdapter: BaseAdapter() {
	abstract fun items(): List<*>

	abstract class DefaultListAdapter: ListAdapter() {
		final override fun toJson(
			moshi: Moshi,
			writer: JsonWriter
		) {
			MoshiWriters.writeList(moshi, writer, items())
		}
	}
}
