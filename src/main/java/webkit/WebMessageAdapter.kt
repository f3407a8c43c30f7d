/*
 * Android WebView support-library boundary types: a factory for the provider-side interfaces, a
 * holder for an invocation handler, and a converter that reads a boundary message as text.
 */
package webkit

import android.webkit.WebView
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface
import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.TracingControllerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import java.lang.reflect.InvocationHandler

/**
 * Each getter returns one boundary interface, except getWebViewFeatures, which returns an array of
 * strings.
 */
interface ProviderFactory {
    fun createWebView(view: WebView): WebViewProviderBoundaryInterface
    fun getProxyController(): ProxyControllerBoundaryInterface
    fun getServiceWorkerController(): ServiceWorkerControllerBoundaryInterface
    fun getStatics(): StaticsBoundaryInterface
    fun getTracingController(): TracingControllerBoundaryInterface
    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface
    fun getWebViewFeatures(): Array<String>
}

/**
 * Holds one InvocationHandler; MessageListener receives it alongside a message's text.
 */
class InvocationReplyProxy(@JvmField val handler: InvocationHandler)

object WebMessageAdapter {
    // The message's text; a message without text, such as an array buffer, cannot be converted.
    @JvmStatic
    @Suppress("DEPRECATION")
    fun toCompat(message: WebMessageBoundaryInterface): String? = message.data
}
