/*
 * A font's weight and italic flag, both fixed at construction.
 */
package fonts

class FontInfo(@JvmField val weight: Int, @JvmField val italic: Boolean)
