package util.collections

import java.util.NoSuchElementException

/**
 * Returns the value for the given key, or throws an [NoSuchElementException] exception if the key is missing from the map.
 */
public fun <K, V> Map<K, V>.getOrThrow(key: K): V {
    // A map with a default returns that default for a missing key instead of throwing.
    if (this is MapWithDefault) return getOrImplicitDefault(key)
    val value = get(key)
    // containsKey separates a key mapped to null, which returns null, from an absent key.
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    @Suppress("UNCHECKED_CAST")
    return value as V
}
