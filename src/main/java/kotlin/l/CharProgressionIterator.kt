/*
 * Walks char codes from first toward last by step. When the current code equals finalElement, the
 * iterator returns it and switches hasNext to false.
 */
package kotlin.l

import java.util.NoSuchElementException

class CharProgressionIterator(first: Char, last: Char, private val step: Int) : CharIterator() {
    private val finalElement = last.toInt()
    private var hasNext = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first.toInt() else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextChar(): Char {
        val value = next
        // With 'a', 'e' and step 2 it yields a, c, e. A further call throws.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value.toChar()
    }
}
