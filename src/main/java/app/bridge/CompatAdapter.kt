/*
 * Bundles many unrelated callback roles into one class. Each instance plays the role picked by the
 * integer kind and works on the untyped target field that its constructor fills. Menu callbacks,
 * WebView support-library factory calls, consent-source bookkeeping, measurement event logging,
 * Play services task continuations and failure listeners, and camera session and surface handling
 * each cast target to the type their role expects. Calling a method on an instance built for
 * another role therefore fails with a ClassCastException. Several methods also branch on kind,
 * treating one value specially and every other value as a second role.
 */
package app.bridge

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView

import androidx.camera.core.impl.f0_2
import androidx.camera.core.impl.y0_2

import camera.OutputSurface

import fonts.FontInfo

import com.google.android.gms.internal.firebase_auth_api.zzafm
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.v_2
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import callbacks.ResultHandler

import runnables.ArgRunnable
import runnables.BiArgRunnable

import checks.ArgumentChecks

import support.ActivityDelegate
import support.ProviderBuilder

import java.lang.reflect.InvocationHandler
import java.util.EnumMap
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import surface.DefaultOutputProcessor

import menu.DeferredCall
import menu.MenuCallback
import menu.MenuModel
import menu.SubMenuModel

import widget.ActionMenuHost

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface
import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.TracingControllerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageCallbackBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

import measurement.ConsentSource
import measurement.ConsentType
import measurement.EventLogger
import measurement.MeasurementRuntime
import measurement.MeasurementService

import errors.StatusException

import tokens.TokenResult

import capture.SessionController
import capture.SessionState

import webkit.InvocationReplyProxy
import webkit.ProviderFactory
import webkit.WebMessageAdapter

import webmessage.MessageListener

import graphics.StyleReader

import quirks.DeviceQuirk
import quirks.QuirkRegistry
import quirks.ValueQuirk

import compat.QuirkCollection

import futures.FutureListener

import pdf.PdfSource

import metadata.UserMetadataStore

import boundary.ReflectionUtil

import logging.Logger

import unnamed.AppCheckTokens

/**
 * No interface method checks the type of target before casting, so each method relies on the
 * caller having used the constructor that matches its role.
 */
open class CompatAdapter : MenuCallback, FutureListener<Any?>, y0_2, StyleReader<Any?>, WebMessageCallbackBoundaryInterface,
    ProviderFactory, PdfSource, EventLogger, ResultHandler, Continuation<Any?, Any?>, OnFailureListener,
    SuccessContinuation<Any?, Any?> {

    /**
     * Kind 12 holds a flag that starts out false.
     */
    constructor(unused: Any?) {
        this.kind = 12
        this.target = AtomicBoolean(false)
    }

    /**
     * Copies the given map into a fresh EnumMap, so later putSource and putSourceForCode calls
     * change only this copy and never the caller's map.
     */
    constructor(map: EnumMap<ConsentType, ConsentSource>) {
        this.kind = 20
        target = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        (target as EnumMap<ConsentType, ConsentSource>).putAll(map)
    }

    /**
     * Every element is stored under the same key, BindingKey::class.java. The map therefore ends
     * with at most one entry, holding the value of whichever element the set yields last, and an
     * empty set leaves the map empty.
     */
    constructor(set: Set<*>) {
        this.kind = 0
        target = HashMap<Any, Any?>()
        for (item in set as Set<Binding>) {
            (target as MutableMap<Any, Any?>).put(BindingKey::class.java, item.value)
        }
    }

    /**
     * Target becomes the quirk's value, or null when the collection holds no ValueQuirk.
     */
    constructor(quirks: QuirkCollection) {
        this.kind = 5
        val quirk = quirks.get(ValueQuirk::class.java) as ValueQuirk?
        target = quirk?.value
    }

    /**
     * Matches the (kind, target) constructor below, with the two arguments in the other order.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(userMetadata: UserMetadataStore) {
        this.kind = 27
        this.target = userMetadata
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Only 19 and 20 keep their kind: 19 gets a null target and 20 an empty EnumMap. Any other
     * number, for example 7, is replaced by kind 6, with the registered DeviceQuirk as target.
     */
    constructor(kind: Int) {
        this.kind = kind
        if (kind != 19) {
            if (kind != 20) {
                this.kind = 6
                this.target = QuirkRegistry.get(DeviceQuirk::class.java)
            } else {
                this.target = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
            }
        } else {
            this.target = null
        }
    }

    // Selects which of the implemented roles this instance plays; target is the object it works on.
    @JvmField
    var kind: Int = 0

    @JvmField
    var target: Any? = null

    /**
     * For kind 20, builds a string that starts with the character 1 and then appends one code per
     * ConsentType in declaration order. A type with no entry counts as UNSET, so the string always
     * covers every type.
     */
    final override fun toString(): String {
        when (kind) {
            20 -> {
                val sb = StringBuilder("1")
                for (type in ConsentType.values()) {
                    var source = (target as EnumMap<ConsentType, ConsentSource>).get(type)
                    if (source == null) {
                        source = ConsentSource.UNSET
                    }
                    sb.append(ConsentSource.toCode(source))
                }
                return sb.toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Kind 1 passes the closed menu to the activity delegate. Every other kind first closes the
     * whole menu tree when a submenu closes, then notifies the host's callback if one is set.
     */
    final override fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean) {
        when (kind) {
            1 -> (target as ActivityDelegate).onActionMenuClosed(menu)
            else -> {
                if (menu is SubMenuModel) {
                    menu.getRootMenu().close(false)
                }
                (target as ActionMenuHost).callback?.onMenuClosed(menu, allMenusAreClosing)
            }
        }
    }

    /**
     * Kind 1 returns true whether or not a window callback exists, passing 108 as the first
     * argument to onMenuOpened.
     */
    final override fun onSubMenuOpen(menu: MenuModel): Boolean {
        when (kind) {
            1 -> {
                val callback = (target as ActivityDelegate).getWindowCallback()
                if (callback != null) {
                    callback.onMenuOpened(108, menu)
                    return true
                }
                return true
            }
            else -> {
                // For other kinds, the host's own top-level menu returns false. Any other menu
                // must be a SubMenuModel, or the cast throws, and the answer comes from the host
                // callback, or false when there is none.
                return if (menu !== (target as ActionMenuHost).menu) {
                    val subMenu = menu as SubMenuModel
                    subMenu.item.javaClass
                    (target as ActionMenuHost).callback?.onSubMenuOpen(menu) ?: false
                } else false
            }
        }
    }

    /**
     * Both style readers expect a FontInfo and read its weight and italic fields directly.
     */
    final override fun getWeight(font: Any?): Int = (font as FontInfo).weight
    final override fun isItalic(font: Any?): Boolean = (font as FontInfo).italic

    /**
     * Each factory getter asks the wrapped WebViewProviderFactoryBoundaryInterface for its object
     * and passes the result through ReflectionUtil.castTo to view it as the requested boundary
     * interface.
     */
    final override fun createWebView(view: WebView): WebViewProviderBoundaryInterface =
        ReflectionUtil.castTo(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(view)
        ) as WebViewProviderBoundaryInterface

    final override fun getProxyController(): ProxyControllerBoundaryInterface =
        ReflectionUtil.castTo(
            ProxyControllerBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getProxyController()
        ) as ProxyControllerBoundaryInterface

    final override fun getServiceWorkerController(): ServiceWorkerControllerBoundaryInterface =
        ReflectionUtil.castTo(
            ServiceWorkerControllerBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getServiceWorkerController()
        ) as ServiceWorkerControllerBoundaryInterface

    final override fun getStatics(): StaticsBoundaryInterface =
        ReflectionUtil.castTo(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getStatics()
        ) as StaticsBoundaryInterface

    /**
     * Advertises only the message-callback feature to the caller. getWebViewFeatures, by contrast,
     * reports whatever the wrapped factory supports.
     */
    final override fun getSupportedFeatures(): Array<String> = arrayOf("WEB_MESSAGE_CALLBACK_ON_MESSAGE")

    final override fun getTracingController(): TracingControllerBoundaryInterface =
        ReflectionUtil.castTo(
            TracingControllerBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getTracingController()
        ) as TracingControllerBoundaryInterface

    final override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface =
        ReflectionUtil.castTo(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getWebkitToCompatConverter()
        ) as WebkitToCompatConverterBoundaryInterface

    final override fun getWebViewFeatures(): Array<String> =
        (target as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()

    final override fun n(): f0_2 = target as f0_2

    /**
     * The message handler is viewed through WebMessageBoundaryInterface and converted. When
     * conversion yields null, the listener is not called. The reply proxy wraps the first handler.
     */
    final override fun onMessage(proxyHandler: InvocationHandler, messageHandler: InvocationHandler) {
        val message = WebMessageAdapter.toCompat(
            ReflectionUtil.castTo(WebMessageBoundaryInterface::class.java, messageHandler) as WebMessageBoundaryInterface
        )
        if (message != null) {
            (target as MessageListener).onMessage(InvocationReplyProxy(proxyHandler), message)
        }
    }

    /**
     * Kind 4 ignores success. Other kinds treat the result as an OutputSurface: if the processor
     * is already released, the surface is closed at once; otherwise it goes to the processor's
     * execute with two runnables built around it.
     */
    final override fun onSuccess(result: Any?) {
        when (kind) {
            4 -> return
            else -> {
                val output = result as OutputSurface
                val processor = (target as v_2).b as DefaultOutputProcessor
                if (processor.released.get()) {
                    output.close()
                } else {
                    processor.execute(BiArgRunnable(20, processor, output), ArgRunnable(output, 14))
                }
            }
        }
    }

    /**
     * Target must hold the raw PDF bytes. The context argument is not used here.
     */
    final override fun createDocument(context: Context, core: PdfiumCore, password: String?): PdfDocument =
        core.i(password, target as ByteArray)

    /**
     * TextUtils.isEmpty treats null and an empty appId alike. Such an event is dropped after a
     * warning, which is written only if the runtime exists. A known appId posts the event to the
     * scheduler as a DeferredCall carrying this adapter and code 9.
     */
    final override fun logEvent(appId: String?, name: String?, params: Bundle?) {
        if (TextUtils.isEmpty(appId)) {
            val runtime = (target as MeasurementService).runtime
            if (runtime != null) {
                val log = runtime.log
                MeasurementRuntime.checkInitialized(log)
                log.warn.report(name, "AppId not known when logging event")
            }
            return
        }
        (target as MeasurementService).getScheduler().post(DeferredCall(this, appId, name, params, 9))
    }

    /**
     * Ignores its input and returns an already-completed task holding true.
     */
    final override fun then(result: Any?): Task<Any?> = Tasks.forResult<Any?>(true)

    /**
     * Returns true only when the runtime's appId is empty and its log tag is loggable at Log.DEBUG.
     */
    fun isDebugLoggable(): Boolean {
        val runtime = target as MeasurementRuntime
        if (TextUtils.isEmpty(runtime.appId)) {
            val log = runtime.log
            MeasurementRuntime.checkInitialized(log)
            if (Log.isLoggable(log.getTag(), Log.DEBUG)) {
                return true
            }
        }
        return false
    }

    // Maps a numeric consent priority to the source it came from; unknown values stay UNSET.
    fun putSourceForCode(type: ConsentType, code: Int) {
        var source = ConsentSource.UNSET
        // Worked mapping: -30 gives TCF, -20 and 0 give API, -10 gives MANIFEST and 30 gives
        // INITIALIZATION. Any other code, for example 10, leaves UNSET in the map.
        if (code != -30) {
            if (code != -20) {
                if (code == -10) {
                    source = ConsentSource.MANIFEST
                } else if (code != 0) {
                    if (code == 30) {
                        source = ConsentSource.INITIALIZATION
                    }
                } else {
                    source = ConsentSource.API
                }
            } else {
                source = ConsentSource.API
            }
        } else {
            source = ConsentSource.TCF
        }
        (target as EnumMap<ConsentType, ConsentSource>).put(type, source)
    }

    /**
     * Overwrites any earlier source stored for the type.
     */
    fun putSource(type: ConsentType, source: ConsentSource) {
        (target as EnumMap<ConsentType, ConsentSource>).put(type, source)
    }

    /**
     * Target must be a Uri. When the task succeeded, a copy of target with the App Check token
     * added as the appCheckToken query parameter is returned. When it failed, the error message
     * is logged and a copy of target, built through buildUpon with nothing added, is returned.
     */
    final override fun then(task: Task<Any?>): Any {
        val uri = target as Uri
        val builder = uri.buildUpon()
        if (task.isSuccessful) {
            return builder.appendQueryParameter("appCheckToken", AppCheckTokens.read(task.result)).build()
        }
        Log.e(
            "RecaptchaActivity",
            "Unexpected error getting App Check token: " + task.exception!!.message
        )
        return builder.build()
    }

    /**
     * Only a StatusException whose code ends with UNAUTHORIZED_DOMAIN fails the pending task.
     * Every other failure completes it with an empty TokenResult, so the waiting caller goes on
     * without a token.
     */
    final override fun onFailure(exception: Exception) {
        Log.e(
            "y",
            String.format(
                "Failed to get reCAPTCHA token with error [%s]- calling backend without app verification",
                exception.message
            )
        )
        if (exception is StatusException && exception.code.endsWith("UNAUTHORIZED_DOMAIN")) {
            (target as TaskCompletionSource<Any?>).setException(exception)
        } else {
            (target as TaskCompletionSource<Any?>).setResult(TokenResult(null, null, null))
        }
    }

    /**
     * Kind 4 handles a capture session that failed to open. Under the controller's lock, it always
     * stops the opener first. It aborts the session only when the state is OPENING, CLOSED or
     * RELEASING and the failure is not a CancellationException. Other kinds only log the error.
     */
    final override fun onFailure(throwable: Throwable) {
        when (kind) {
            4 -> {
                synchronized((target as SessionController).lock) {
                    (target as SessionController).openerHolder.opener.stop()
                    when ((target as SessionController).state) {
                        SessionState.OPENING, SessionState.CLOSED, SessionState.RELEASING -> {
                            if (throwable !is CancellationException) {
                                Logger.error(
                                    "CaptureSession",
                                    "Opening session with fail " + (target as SessionController).state,
                                    throwable
                                )
                                (target as SessionController).abort()
                            }
                        }
                        else -> {}
                    }
                }
            }
            else -> Logger.error("SurfaceProcessorNode", "Downstream node failed to provide Surface.", throwable)
        }
    }

    companion object {
        /**
         * Rejects an empty id or a null auth first. The one provider id named in the check is
         * refused unless zzafm.zza accepts auth.a, and every other id goes straight to a
         * ProviderBuilder with code 0.
         */
        @JvmStatic
        fun newProviderBuilder(id: String, auth: FirebaseAuth): ProviderBuilder {
            ArgumentChecks.checkNotEmpty(id)
            ArgumentChecks.checkNotNull(auth)
            if ("facebook.com" == id && !zzafm.zza(auth.a)) {
                throw IllegalArgumentException("Sign in with Facebook is not supported via this method; the Facebook TOS dictate that you must use the Facebook Android SDK for Facebook login.")
            }
            return ProviderBuilder(id, auth, 0)
        }
    }

}
