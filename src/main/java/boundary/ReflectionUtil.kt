package boundary

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

object ReflectionUtil {
    // A proxy of the interface whose calls all go to the handler.
    @JvmStatic
    fun castTo(iface: Class<*>, handler: InvocationHandler?): Any? =
        handler?.let { Proxy.newProxyInstance(iface.classLoader, arrayOf(iface), it) }
}
