// Stand-in for Firebase Auth (a sign-in service): only the app field a that the code reads.
package com.google.firebase.auth

class FirebaseAuth(@JvmField val a: Any?)
