/*
 * A single-method interface accepting any nullable value; Kotlin lambdas can implement it.
 */
package consumers

fun interface LayoutInfoConsumer {
    fun accept(value: Any?)
}
