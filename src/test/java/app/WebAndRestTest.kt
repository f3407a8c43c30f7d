/*
 * Tests adapters over WebView boundary interfaces, window layout listeners, a JSON encoder,
 * password-protected PDFs, font info, binding sets and a TextView. Boundary objects are faked with
 * dynamic proxies so tests can record method names or feed back values. Component imitates the
 * listener API that is found by reflection.
 */
package app

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import app.bridge.Binding
import app.bridge.BindingKey
import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import com.shockwave.pdfium.PdfiumCore
import encoders.JsonEncoderConfig
import fonts.FontInfo
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import text.TextViewHelper
import webkit.InvocationReplyProxy
import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.function.Consumer
import kotlin.jvm.internal.ClassReference

@RunWith(RobolectricTestRunner::class)
class WebAndRestTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a dynamic proxy that implements only type and routes every call to handler.
     */
    private fun <T> proxy(type: Class<T>, handler: InvocationHandler): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler))

    @Test
    fun factoryGettersViewTheHandlersAsBoundaryInterfaces() {
        val called = ArrayList<String>()
        val handler = InvocationHandler { _, method, _ -> called.add(method.name); null }
        // The factory answers getSupportedFeatures with two names and every other getter with the
        // same recording handler.
        val factory = proxy(WebViewProviderFactoryBoundaryInterface::class.java) { _, method, _ ->
            if (method.name == "getSupportedFeatures") arrayOf("A", "B") else handler
        }
        val adapter = CompatAdapter(0, factory)
        adapter.createWebView(WebView(context)).removeWebMessageListener("x")
        adapter.getProxyController().clearProxyOverride(null, null)
        adapter.getServiceWorkerController().getServiceWorkerWebSettings()
        adapter.getStatics().getSafeBrowsingPrivacyPolicyUrl()
        adapter.getTracingController().start(0, null, 0)
        adapter.getWebkitToCompatConverter().convertSettings(null)
        // One name per wrapped object, in call order, shows that each getter's handler was used as
        // the matching interface.
        assertEquals(
            listOf("removeWebMessageListener", "clearProxyOverride", "getServiceWorkerWebSettings", "getSafeBrowsingPrivacyPolicyUrl", "start", "convertSettings"),
            called
        )
        // getWebViewFeatures passes on the factory's list, but getSupportedFeatures reports the
        // adapter's own single feature.
        assertEquals(listOf("A", "B"), adapter.getWebViewFeatures().toList())
        assertEquals(listOf("WEB_MESSAGE_CALLBACK_ON_MESSAGE"), adapter.getSupportedFeatures().toList())
    }

    @Test
    fun messagesReachTheListenerWithAReplyProxy() {
        val got = ArrayList<Pair<InvocationReplyProxy, String>>()
        val adapter = CompatAdapter(0, webmessage.MessageListener { reply, message -> got.add(reply to message) })
        val reply = InvocationHandler { _, _, _ -> null }
        // The first message's getData gives "hello", so it reaches the listener with a reply proxy
        // around reply; the second gives null and is not delivered.
        adapter.onMessage(reply, InvocationHandler { _, m, _ -> if (m.name == "getData") "hello" else null })
        adapter.onMessage(reply, InvocationHandler { _, _, _ -> null })
        assertEquals("hello", got.single().second)
        assertSame(reply, got.single().first.handler)
    }

    /**
     * Has the add and remove pair that the adapter finds by reflection; a plain Any lacks them and
     * gives NoSuchMethodException.
     */
    class Component {
        val listeners = ArrayList<Consumer<Any?>>()
        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any?>) = listeners.add(consumer)
        fun removeWindowLayoutInfoListener(consumer: Consumer<Any?>) = listeners.remove(consumer)
    }

    @Test
    fun windowLayoutListenerRegistersAndUnregistersOneProxy() {
        val component = Component()
        val got = ArrayList<Any?>()
        val adapter = DispatchAdapter(javaClass.classLoader!!)
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val subscription = adapter.registerWindowListener(component, ClassReference(String::class.java), activity) { got.add(it) }
        val consumer = component.listeners.single()
        consumer.accept("layout")
        assertEquals(listOf("layout"), got)
        // The consumer equals itself and hashes by identity, so remove finds it. A value that is
        // not of the String class given fails the cast.
        assertTrue(consumer == consumer && consumer.hashCode() == System.identityHashCode(consumer))
        assertThrows(ClassCastException::class.java) { consumer.accept(1) }
        subscription.unsubscribe()
        assertTrue(component.listeners.isEmpty())
        assertThrows(NoSuchMethodException::class.java) { adapter.registerWindowListener(Any(), ClassReference(String::class.java), activity) {} }
    }

    class Point(val x: Int, val label: String?)
    class Money(val cents: Long)

    @Test
    fun jsonEncoding() {
        /**
         * These are object encoders giving maps, value encoders giving strings, and a fallback for
         * other types; true drops null map values. For example, 1250 cents gives 12 and 50, so
         * "12.50".
         */
        val config = JsonEncoderConfig(
            mapOf(Point::class.java to { p: Any -> mapOf("x" to (p as Point).x, "label" to p.label) }),
            mapOf(Money::class.java to { m: Any -> "${(m as Money).cents / 100}.${m.cents % 100}" }),
            { v: Any -> mapOf("type" to v.javaClass.simpleName) },
            true
        )
        val adapter = DispatchAdapter(config, 0)
        val value = mapOf(
            "s" to "a\"b\\\n", "n" to 1.5, "b" to false, "none" to null, "list" to listOf(1, null),
            "array" to arrayOf("x"), "point" to Point(2, null), "money" to Money(1250), "other" to Any()
        )
        assertEquals(
            """{"s":"a\"b\\\u000a","n":1.5,"b":false,"list":[1,null],"array":["x"],"point":{"x":2},"money":"12.50","other":{"type":"Object"}}""",
            adapter.serialize(value)
        )
        /**
         * With false, a null map value is written out, and a bare null serializes to the text
         * null.
         */
        val keepNulls = DispatchAdapter(JsonEncoderConfig(mapOf(), mapOf(), { mapOf() }, false), 0)
        val writer = StringWriter()
        keepNulls.writeObject(writer, mapOf("a" to null))
        assertEquals("""{"a":null}""", writer.toString())
        assertEquals("null", keepNulls.serialize(null))
    }

    @Test
    fun pdfOpensWithItsPassword() {
        // Creates a two-page PDF with owner and user passwords, so createDocument must be given
        // the user password.
        val bytes = ByteArrayOutputStream().also { out ->
            PDDocument().use {
                it.addPage(PDPage())
                it.addPage(PDPage())
                it.protect(StandardProtectionPolicy("owner", "secret", AccessPermission()))
                it.save(out)
            }
        }.toByteArray()
        val adapter = CompatAdapter(0, bytes)
        // This PdfiumCore loads through PDFBox, so a wrong password surfaces as PDFBox's
        // InvalidPasswordException.
        assertEquals(2, adapter.createDocument(context, PdfiumCore(), "secret").document.numberOfPages)
        assertThrows(InvalidPasswordException::class.java) { adapter.createDocument(context, PdfiumCore(), "wrong") }
    }

    @Test
    fun fontsBindingsAndTextView() {
        val adapter = CompatAdapter(0, null)
        assertEquals(700, adapter.getWeight(FontInfo(700, true)))
        assertTrue(adapter.isItalic(FontInfo(700, true)))
        assertFalse(adapter.isItalic(FontInfo(400, false)))
        // From Binding(1) then Binding(2), the later value 2 is kept under BindingKey; an empty
        // set gives an empty map.
        assertEquals(mapOf(BindingKey::class.java to 2), CompatAdapter(linkedSetOf(Binding(1), Binding(2))).target)
        assertEquals(mapOf<Any, Any?>(), CompatAdapter(setOf<Binding>()).target)
        val view = TextView(context)
        // A single TextView becomes a TextViewHelper around that same view.
        assertSame(view, (DispatchAdapter(view).target as TextViewHelper).view)
    }
}
