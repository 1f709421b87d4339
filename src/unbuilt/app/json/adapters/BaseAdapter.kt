/*
 * Defines keyed adapters that serialize themselves through a Moshi JsonWriter.
 */
package app.json.adapters

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

sealed class BaseAdapter {
	abstract fun key(): String
	abstract fun toJson(moshi: Moshi, writer: JsonWriter)
}
