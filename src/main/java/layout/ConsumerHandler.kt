package layout

import consumers.LayoutInfoConsumer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlin.jvm.internal.ClassReference

// Backs a java.util.function.Consumer proxy: accept(value) passes the value, cast to the class,
// to the consumer; equals, hashCode and toString answer for the proxy itself.
class ConsumerHandler(private val clazz: ClassReference, private val consumer: LayoutInfoConsumer) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> consumer.accept(clazz.jClass.cast(args!![0]))
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer for $consumer"
        else -> throw UnsupportedOperationException(method.toString())
    }
}

class ListenerSubscription(private val removeMethod: Method, private val receiver: Any, private val consumer: Any) {
    fun unsubscribe() {
        removeMethod.invoke(receiver, consumer)
    }
}
