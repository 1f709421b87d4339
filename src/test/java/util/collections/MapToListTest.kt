/*
 * Checks that mapToList gives one key-value pair per map entry in the map's iteration order, for
 * empty, single-entry and insertion-ordered maps, and that two IndexedValue objects are equal only
 * when both index and value match.
 */
package util.collections

import org.junit.Assert.*
import org.junit.Test

class MapToListTest {
    @Test
    fun mapsEntriesToPairsInOrder() {
        assertEquals(emptyList<Pair<String, Int>>(), emptyMap<String, Int>().mapToList())
        assertEquals(listOf("a" to 1), mapOf("a" to 1).mapToList())
        assertEquals(listOf("a" to 1, "b" to 2, "c" to 3), linkedMapOf("a" to 1, "b" to 2, "c" to 3).mapToList())
    }

    @Test
    fun indexedValuesAreEqualByIndexAndValue() {
        assertEquals(IndexedValue(1, "a"), IndexedValue(1, "a"))
        assertNotEquals(IndexedValue(1, "a"), IndexedValue(2, "a"))
        assertNotEquals(IndexedValue(1, "a"), IndexedValue(1, "b"))
    }
}
