/*
 * Reads weight and italic flag from a font of any type T.
 */
package graphics

interface StyleReader<T> {
    fun getWeight(font: T): Int
    fun isItalic(font: T): Boolean
}
