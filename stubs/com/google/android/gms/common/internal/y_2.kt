// Stand-in for an obfuscated Play services class: y_2 is not in the served library.
package com.google.android.gms.common.internal

object y_2 {
    @JvmField
    val b: Any? = null
}
