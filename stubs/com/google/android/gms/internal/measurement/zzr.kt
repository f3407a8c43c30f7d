// Stand-in for Play services measurement's obfuscated log callback: the measurement library is not served.
package com.google.android.gms.internal.measurement

interface zzr {
    fun zza(eventCategory: Int, eventName: String?, eventParams: List<*>?, isColdLaunch: Boolean, isFirstLaunch: Boolean)
}
