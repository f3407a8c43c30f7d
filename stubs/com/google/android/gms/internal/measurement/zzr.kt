// Stand-in for Play services measurement's obfuscated log callback: the measurement library is not served.
package com.google.android.gms.internal.measurement

interface zzr {
    fun zza(level: Int, message: String?, args: List<*>?, isService: Boolean, isPlain: Boolean)
}
