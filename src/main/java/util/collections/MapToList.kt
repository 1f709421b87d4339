/*
 * Copies a map's entries into a list of key-value pairs, in the map's iteration order, with
 * separate paths for empty, single-entry and larger maps.
 */
package util.collections

public fun <K, V> Map<out K, V>.mapToList(): List<Pair<K, V>> {
    return if (size == 0) {
        emptyList()
    } else {
        val iterator = entries.iterator()
        if (!iterator.hasNext()) {
            emptyList()
        } else {
            val first = iterator.next()
            // One entry yields a one-element listOf; two or more fill an ArrayList presized to
            // size, starting with the first entry.
            if (!iterator.hasNext()) {
                listOf(Pair(first.key, first.value))
            } else {
                val result = ArrayList<Pair<K, V>>(size)
                result.add(Pair(first.key, first.value))
                do {
                    val item = iterator.next()
                    result.add(Pair(item.key, item.value))
                } while (iterator.hasNext())
                result
            }
        }
    }
}
