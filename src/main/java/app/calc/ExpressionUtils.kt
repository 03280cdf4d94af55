/*
 * Builds strings by chaining StringBuilder appends, alongside a few arithmetic and logging
 * one-liners. The build* functions start a fresh builder and return it so callers can keep
 * appending. The append* functions write into a builder the caller owns, so that builder stays
 * changed afterwards, and most of them return its whole content as a String. The prepend* and
 * join* functions return a finished String. No state is shared, so the calls can be made in any
 * order.
 */
package app.calc

import android.util.Log

object ExpressionUtils {
    fun buildPair(first: String, second: String): StringBuilder =
        StringBuilder().append(first).append(second)

    fun buildTail(
        receiver: CharSequence,
        receiverLabel: String,
        firstArg: CharSequence,
        secondLabel: String,
        tail: CharSequence,
    ): StringBuilder = StringBuilder().append(tail)

    fun buildTailWithBinary(
        receiver: CharSequence,
        receiverLabel: String,
        action: (Any?, Any?) -> Any,
        secondLabel: String,
        tail: CharSequence,
    ): StringBuilder = StringBuilder().append(tail)

    fun buildTailWithFunction(
        receiver: CharSequence,
        receiverLabel: String,
        source: (Any?) -> Any,
        secondLabel: String,
        tail: CharSequence,
    ): StringBuilder = StringBuilder().append(tail)

    fun buildThree(first: String, second: String, third: String): StringBuilder =
        StringBuilder(first).append(second).append(third)

    /**
     * Numbers go in as decimal text, so a="(", b=2, c=",", d=5, e=")" gives "(2,5)".
     */
    fun buildFive(a: String, b: Int, c: String, d: Int, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)

    fun buildLong(first: String, second: Long, third: String): StringBuilder =
        StringBuilder(first).append(second).append(third)

    fun buildIntPair(value: Int, first: String, second: String): StringBuilder =
        StringBuilder(first).append(value).append(second)

    /**
     * The returned String includes whatever target held before the call, not just the four new
     * pieces.
     */
    fun appendAll(
        target: StringBuilder,
        first: String,
        second: Int,
        third: String,
        fourth: Int,
    ): String = target.append(first).append(second).append(third).append(fourth).toString()

    fun appendPair(target: StringBuilder, first: String, second: String): String =
        target.append(first).append(second).toString()

    fun appendThree(target: StringBuilder, first: String, second: String, third: String) {
        target.append(first).append(second).append(third)
    }

    fun appendIntString(target: StringBuilder, value: Int, suffix: String): String =
        target.append(value).append(suffix).toString()

    fun appendIntChar(target: StringBuilder, value: Int, suffix: Char): String =
        target.append(value).append(suffix).toString()

    fun appendLongString(target: StringBuilder, value: Long, suffix: String): String =
        target.append(value).append(suffix).toString()

    fun appendLongChar(target: StringBuilder, value: Long, suffix: Char): String =
        target.append(value).append(suffix).toString()

    /**
     * The output order is value then suffix, the reverse of the parameter order: suffix="px",
     * value=4 appends "4px".
     */
    fun appendStringInt(suffix: String, target: StringBuilder, value: Int): String =
        target.append(value).append(suffix).toString()

    /**
     * The prefix comes first, so value 3 with prefix "x=" gives "x=3".
     */
    fun prependInt(value: Int, prefix: String): String = StringBuilder(prefix).append(value).toString()

    fun prependIntSuffix(value: Int, prefix: String, suffix: String): String =
        StringBuilder(prefix).append(value).append(suffix).toString()

    fun prependLong(value: Long, prefix: String): String = StringBuilder(prefix).append(value).toString()

    fun prependFive(a: String, b: Int, c: String, d: Int, e: String): String =
        StringBuilder(a).append(b).append(c).append(d).append(e).toString()

    fun prependThreeAndReturn(first: String, second: String, third: String): String =
        StringBuilder(first).append(second).append(third).toString()

    fun joinThree(a: String, b: String, c: String): String = a + b + c

    fun joinPair(a: String, b: String): String = a + b

    // [expression] only describes the checked value and is not used here.
    fun appendCharAndReturn(value: Char, expression: String, target: StringBuilder): String =
        target.append(value).toString()

    /**
     * Counts from the end, so index 1 gives the last element and index 2 the one before it; index
     * 0 or anything above the size throws IndexOutOfBoundsException.
     */
    fun <T> lastAt(list: List<T>, index: Int): T = list[list.size - index]

    /**
     * The unsigned product wraps modulo 2^64 and is read back as signed, giving the same bits as a
     * signed multiply: -1 times 2 wraps to 2^64-2, which reads back as -2.
     */
    fun unsignedMultiply(multiplier: Long, multiplicand: Long): Long =
        (multiplier.toULong() * multiplicand.toULong()).toLong()

    /**
     * Int addition wraps silently on overflow.
     */
    fun sum(a: Int, b: Int, c: Int, d: Int): Int = a + b + c + d

    /**
     * Shifts by origin, then scales, then offsets: value 5, origin 3, scale 2, offset 1 gives
     * (5-3)*2+1 = 5.
     */
    fun affine(value: Float, origin: Float, scale: Float, offset: Float): Float = (value - origin) * scale + offset

    /**
     * kotlin.math.sin takes radians, so angle π/2 with amplitude 3 and offset 1 gives 4.
     */
    fun affineLiteral(
        angle: Double,
        amplitude: Double,
        offset: Double,
    ): Double = kotlin.math.sin(angle) * amplitude + offset

    fun log(prefix: String, message: String, tag: String) {
        // The tag is the last parameter, yet it is passed to Log.d first; the logged text is
        // prefix followed by message.
        Log.d(tag, StringBuilder(prefix).append(message).toString())
    }

    fun appendCall(
        first: Int,
        second: Int,
        call: (Int) -> Unit,
    ) {
        // The callback receives the sum, which wraps on Int overflow, and runs once on the calling
        // thread.
        call(first + second)
    }
}
