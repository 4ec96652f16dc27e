/*
 * Closed Int range with step 1. All empty ranges are equal and hash to -1.
 */
package kotlin.l

/**
 * A range of values of type `Int`.
 */
public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int>{

    override val start: Int get() = first
    override val endInclusive: Int get() = last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
        first == other.first && last == other.last)

    /**
     * For example, IntRange(2, 5) hashes to 31*2+5 = 67, while IntRange(5, 2) is empty and hashes
     * to -1.
     */
    override fun hashCode(): Int =
            if (isEmpty()) -1 else (31 * first + last)


    override fun toString(): String = "$first..$last"

    companion object {
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
