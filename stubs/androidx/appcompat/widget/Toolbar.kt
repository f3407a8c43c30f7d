// Stand-in for AppCompat's Toolbar: the obfuscated members y0 and A0 that the code reads are not in the served library.
package androidx.appcompat.widget

class Toolbar(@JvmField val y0: MenuHost, @JvmField var A0: Any? = null) {
    // y0.a() says whether the toolbar's menu host consumed the click.
    fun interface MenuHost {
        fun a(): Boolean
    }
}
