// Stand-in for CameraX's config classes (androidx.camera.core.impl): these obfuscated names are not in the served library.
package androidx.camera.core.impl

open class s0_2(@JvmField val options: Map<Any, Any?>) {
    fun d(option: Any): Any? =
        if (options.containsKey(option)) options[option] else throw IllegalArgumentException("Option does not exist: $option")
}

class t0_2 private constructor(private val values: MutableMap<Any, Any?>) : s0_2(values) {
    fun r(option: Any, value: Any?) {
        values[option] = value
    }

    companion object {
        @JvmStatic
        fun l() = t0_2(HashMap())
    }
}

class v0_2 private constructor(options: Map<Any, Any?>) : s0_2(options) {
    companion object {
        @JvmStatic
        fun b(options: t0_2) = v0_2(java.util.Collections.unmodifiableMap(HashMap(options.options)))
    }
}

class l0_2(@JvmField val config: v0_2)

interface o1_2 {
    fun b(): s0_2
    fun h(): l0_2
}

class f0_2

interface y0_2 {
    fun n(): f0_2
}
