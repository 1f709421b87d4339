package util.collections

import builders.SetBuilder
import java.util.Collections

/** Returns a read-only version of the given set builder. */
public fun <E> build(builder: MutableSet<E>): Set<E> = (builder as SetBuilder<E>).build()

/** Creates a new instance of the [SetBuilder]. */
public fun <E> createSetBuilder(): MutableSet<E> = SetBuilder()

/** Returns a new [Set] of the given element. The provided set is serializable. */
public fun <T> singletonSet(element: T): Set<T> = Collections.singleton(element)
