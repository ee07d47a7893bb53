package util

/**
 * Number to text helpers for labels.
 */
object Numbers {
    /**
     * The shortest text for value without trailing zeros: 3f gives "3", 12.50f gives "12.5".
     */
    @JvmStatic
    fun trim0(value: Float): String {
        if (value.isNaN() || value.isInfinite()) return value.toString()
        if (value == Math.rint(value.toDouble()).toFloat() && Math.abs(value) < 1e15f) return value.toLong().toString()
        return java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
    }
}
