package util.collections

/**
 * As a data class, equality and hashCode use both index and value.
 */
public data class IndexedValue<out T>(
    /**
     * An integer index of the [value] in the collection.
     */
    public val index: Int,
    /**
     * Value taken from the collection and associated with the [index].
     */
    public val value: T
)
