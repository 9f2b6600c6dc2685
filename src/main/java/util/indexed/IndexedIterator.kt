/*
 * Pairs each element of the wrapped iterator with its zero-based position.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.indexed

class IndexedIterator<out T>(private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    private var index = 0

    override fun hasNext() = iterator.hasNext()

    override fun next(): IndexedValue<T> {
        // Wraps negative past Int.MAX_VALUE, which throws instead of yielding a negative index.
        val current = index++
        if (current < 0) throwIndexOverflow()
        return IndexedValue(current, iterator.next())
    }
}
