/*
 * Concatenates text with a value's string form; a null value appends "null".
 */
package app.glue

object TextJoiner {
    @JvmStatic
    fun join(text: String, value: Any?): String = text + value
}
