// Stand-in for Firebase Auth's internal check zzafm (a sign-in service): it accepts an app that is set.
package com.google.android.gms.internal.firebase_auth_api

object zzafm {
    @JvmStatic
    fun zza(app: Any?): Boolean = app != null
}
