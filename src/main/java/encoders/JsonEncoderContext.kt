/*
 * Builds JSON text in an in-memory buffer and writes it to the Writer on close. add dispatches on
 * the value's kind, recursing through fields and array for maps, collections and arrays, and
 * through the encoders for other types; quote escapes every string, keys included.
 */
package encoders

import java.io.Writer

class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    @JvmField val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    @JvmField val fallbackEncoder: (Any) -> Map<String, Any?>,
    @JvmField val ignoreNullValues: Boolean
)

// Builds the JSON text of the values added; close() writes it out, leaving the writer open.
class JsonEncoderContext(
    writer: Writer?,
    private val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val fallbackEncoder: (Any) -> Map<String, Any?>,
    private val ignoreNullValues: Boolean
) {
    /**
     * A null writer throws NullPointerException at construction.
     */
    @JvmField
    val writer: Writer = writer!!
    private val text = StringBuilder()

    fun add(value: Any?): JsonEncoderContext {
        when (value) {
            null, is Number, is Boolean -> text.append(value)
            is String -> quote(value)
            is Map<*, *> -> fields(value)
            is Collection<*> -> array(value)
            is Array<*> -> array(value.asList())
            else -> {
                // Lookup is by exact runtime class, so subclasses of registered classes go to the
                // fallback.
                val valueEncoder = valueEncoders[value.javaClass]
                val objectEncoder = objectEncoders[value.javaClass]
                // An object encoder wins over a value encoder; the value encoder's result goes
                // back through add, so it may be any supported kind.
                if (objectEncoder != null) fields(objectEncoder(value))
                else if (valueEncoder != null) add(valueEncoder(value))
                else fields(fallbackEncoder(value))
            }
        }
        return this
    }

    /**
     * Clearing the buffer allows reuse; the writer is not flushed.
     */
    fun close() {
        writer.write(text.toString())
        text.setLength(0)
    }

    private fun fields(map: Map<*, *>) {
        text.append('{')
        var first = true
        for ((name, value) in map) {
            // Skipping before the comma keeps the output valid: a map of a to null and b to 1
            // gives {"b":1}.
            if (value == null && ignoreNullValues) continue
            if (!first) text.append(',')
            first = false
            quote(name.toString())
            text.append(':')
            add(value)
        }
        text.append('}')
    }

    private fun array(values: Collection<*>) {
        text.append('[')
        values.forEachIndexed { i, value ->
            if (i > 0) text.append(',')
            add(value)
        }
        text.append(']')
    }

    private fun quote(s: String) {
        text.append('"')
        for (c in s) {
            when {
                c == '"' || c == '\\' -> text.append('\\').append(c)
                c < ' ' -> text.append(String.format("\\u%04x", c.code))
                else -> text.append(c)
            }
        }
        text.append('"')
    }
}
