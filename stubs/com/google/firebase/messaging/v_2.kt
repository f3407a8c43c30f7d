// Stand-in for an obfuscated class named v_2: it holds the surface processor in b; the library is not served.
package com.google.firebase.messaging

class v_2(@JvmField val b: Any?)
