// Stand-in for Firebase Auth's RecaptchaActivity (a sign-in service): only the static c that the code reads.
package com.google.firebase.auth.internal

object RecaptchaActivity {
    @JvmField
    val c: Any? = null
}
