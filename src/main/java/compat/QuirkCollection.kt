package compat

open class QuirkCollection(private val quirks: List<Any>) {
    // The quirk of that class, or null when the collection holds none.
    fun get(type: Class<*>): Any? = quirks.firstOrNull { type.isInstance(it) }
}

class Api30Impl

class Api29Impl

class BaseImpl
