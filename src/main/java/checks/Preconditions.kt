/*
 * Checks that throw on bad input and otherwise hand back the checked value where there is one:
 * NullPointerException with the message for null, IllegalStateException for a false condition,
 * IllegalArgumentException for a null or empty string.
 */
package checks

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(obj: T?, message: String): T = obj ?: throw NullPointerException(message)

    @JvmStatic
    fun checkState(message: String, condition: Boolean) = check(condition) { message }
}

object ArgumentChecks {
    @JvmStatic
    fun checkNotEmpty(s: String?): String = if (s.isNullOrEmpty()) throw IllegalArgumentException("Given String is empty or null") else s

    @JvmStatic
    fun <T> checkNotNull(o: T?): T = Preconditions.checkNotNull(o, "null reference")
}
