// Stand-in for an obfuscated Kotlin class reference (e_2 is not in kotlin-stdlib): it keeps the Java class.
package kotlin.jvm.internal

class e_2(@JvmField val jClass: Class<*>)
