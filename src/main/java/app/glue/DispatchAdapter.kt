/*
 * Routes many unrelated callback interfaces through one object whose `target` field holds a
 * different collaborator depending on which constructor ran, with `kind` recording which. Each
 * interface method casts `target` to the one type it expects, so calling a method on an instance
 * built for another role fails with ClassCastException. The roles include scheduling delayed hover
 * actions for cascading popups, backing off token refreshes after failures, routing measurement
 * log levels and starting sessions, encoding objects as JSON, registering a window-layout listener
 * through reflection, and filling camera target defaults. Session methods must run on the worker
 * thread and call each other, with trackSession and checkForeground both able to reach
 * startSession.
 */
package app.glue

import android.app.Activity
import android.app.ActivityManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.MenuItem
import android.view.Window
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.camera.core.impl.l0_2
import androidx.camera.core.impl.o1_2
import androidx.camera.core.impl.s0_2
import androidx.camera.core.impl.t0_2
import androidx.camera.core.impl.v0_2

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.j_2
import com.google.android.gms.internal.measurement.zzr
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import analytics.AnalyticsConnectorImpl
import camera.TargetConfig
import checks.Preconditions
import compat.Api29Impl
import compat.Api30Impl
import compat.BaseImpl
import concurrent.FutureCompleter
import concurrent.FutureResolver
import consumers.LayoutInfoConsumer
import encoders.JsonEncoderConfig
import encoders.JsonEncoderContext
import errors.ServiceException
import events.EventReceiver
import futures.ListFuture
import layout.ConsumerHandler
import layout.ListenerSubscription
import measurement.LogChannel
import measurement.LoggingComponent
import measurement.MeasurementHost
import measurement.SessionComponent
import menu.CascadingPopup
import menu.HoverCallback
import menu.MenuEntry
import menu.MenuModel
import quirks.DeviceQuirk
import quirks.QuirkRegistry
import results.ApiResult
import text.TextViewHelper
import tokens.RefreshController
import tokens.TokenRefresher
import tokens.TokenResult
import usecase.TargetUseCase
import widget.MenuHandler
import widget.MenuItemClickHandler
import widget.MenuItemHoverListener
import widget.OnMenuItemClickListener

import java.io.IOException
import java.io.StringWriter
import java.io.Writer
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.ClassReference

class DispatchAdapter : MenuItemHoverListener, OnMenuItemClickListener, MenuItemClickHandler, MenuHandler, o1_2,
    FutureResolver, SuccessContinuation<Any?, Any?>, zzr, OnFailureListener, OnSuccessListener<Any?>,
    EventReceiver {
    /**
     * The collaborator for this instance's role; every method casts it, so its runtime type must
     * match the constructor that set it.
     */
    @JvmField
    var target: Any? = null

    /**
     * Role selector set by each constructor; the constructors assign 8, 13, 14, 16, 19, 26 and 27,
     * and dispatchMenuItem reads it to choose between its two branches.
     */
    @JvmField
    var kind: Int = 0

    constructor(kind: Int, unused: Int) {
        this.kind = kind
        // Kind 13 picks an implementation by SDK level: R and above use Api30Impl, Q uses
        // Api29Impl, older levels use BaseImpl. Kind 20 leaves target null, and any kind not
        // listed looks up DeviceQuirk in the registry.
        target = when (kind) {
            13 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Api30Impl()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29Impl()
            } else {
                BaseImpl()
            }
            8 -> t0_2.l()
            20 -> null
            else -> QuirkRegistry.get(DeviceQuirk::class.java) as DeviceQuirk
        }
        // Only the options object built for kind 8 gets its target class and name filled in.
        if (kind == 8) {
            applyTargetDefaults()
        }
    }

    constructor(textView: TextView) {
        kind = 16
        // The null check runs before wrapping, so a null view fails here with the given message
        // instead of inside TextViewHelper.
        Preconditions.checkNotNull(textView, "textView cannot be null")
        target = TextViewHelper(textView)
    }

    fun registerWindowListener(
        obj: Any,
        clazz: ClassReference,
        activity: Activity,
        callback: LayoutInfoConsumer
    ): ListenerSubscription {
        // Requires target to be a ClassLoader (the kind 19 constructor). Consumer is loaded
        // through that loader so the proxy interface matches the one obj's methods expect.
        // Reflection errors such as a missing method propagate to the caller.
        val other = loadConsumerClass()

        val addListenerMethod = obj.javaClass.getMethod(
            "addWindowLayoutInfoListener", Activity::class.java, other
        )
        val consumerAdapter = ConsumerHandler(clazz, callback)
        // The dynamic proxy implements Consumer and sends each call to ConsumerHandler, which
        // holds clazz and callback.
        val consumerInstance = Proxy.newProxyInstance(
            target as ClassLoader, arrayOf(other), consumerAdapter
        )
        addListenerMethod.invoke(obj, activity, consumerInstance)

        val removeListenerMethod = obj.javaClass.getMethod(
            "removeWindowLayoutInfoListener", other
        )
        // Keeps the remove method, the receiver and the same proxy instance together, so
        // unregistering later passes the exact object that was registered.
        return ListenerSubscription(
            removeListenerMethod, obj, consumerInstance
        )
    }

    @Throws(ClassNotFoundException::class)
    fun loadConsumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    override fun b(): s0_2 {
        return target as t0_2
    }

    constructor(options: t0_2) {
        target = options
        kind = 8
        // Defaults are applied at construction, so the options already hold a class and a name
        // before any other method reads them.
        applyTargetDefaults()
    }

    // Accepts only an unset target class or TargetUseCase, then fills in the class and a generated name.
    private fun applyTargetDefaults() {
        val options = target as t0_2

        var classValue: Any? = null
        try {
            // A missing option raises IllegalArgumentException, which is swallowed so that the
            // option counts as unset.
            classValue = options.d(TargetConfig.OPTION_TARGET_CLASS)
        } catch (ignore: IllegalArgumentException) {
        }
        val targetClass = classValue as Class<*>?

        if (targetClass != null && targetClass != TargetUseCase::class.java) {
            throw IllegalArgumentException("Invalid target class configuration for $this: $targetClass")
        }

        options.r(
            TargetConfig.OPTION_TARGET_CLASS, TargetUseCase::class.java
        )

        var targetName: Any? = null
        try {
            targetName = options.d(TargetConfig.OPTION_TARGET_NAME)
        } catch (ignore: IllegalArgumentException) {
        }
        if (targetName == null) {
            // The name is the canonical class name, a hyphen and a random UUID. An existing name
            // is never replaced.
            val generatedName = "${TargetUseCase::class.java.canonicalName}-${UUID.randomUUID()}"
            options.r(
                TargetConfig.OPTION_TARGET_NAME,
                generatedName
            )
        }
    }

    override fun h(): l0_2 {
        return l0_2(
            v0_2.b(target as t0_2)
        )
    }

    constructor(element: Any?) {
        kind = 14
        // A counter that starts at zero; the element argument is not stored.
        target = AtomicInteger(0)
    }

    /**
     * The bundle is forwarded as event "_ae" with origin "clx".
     */
    override fun processStream(bundle: Bundle?) {
        (target as AnalyticsConnectorImpl).logEvent("clx", "_ae", bundle)
    }

    fun serialize(value: Any?): String {
        // An IOException is swallowed, so the result is whatever text was written before the
        // failure, possibly empty.
        val stringWriter = StringWriter()
        try {
            writeObject(stringWriter, value)
        } catch (ignore: IOException) {
        }
        return stringWriter.toString()
    }

    @Throws(IOException::class)
    fun writeObject(writer: Writer?, input: Any?) {
        val b = target as JsonEncoderConfig
        // Copies the config's encoders and null handling into a fresh context for each call, so no
        // encoding state carries over between writes.
        val visitor = JsonEncoderContext(writer, b.objectEncoders, b.valueEncoders, b.fallbackEncoder, b.ignoreNullValues)
        visitor.add(input)
        // The context is closed before its writer is flushed, so the flush happens after the
        // context has finished writing.
        visitor.close()
        visitor.writer.flush()
    }

    constructor(type: Class<*>) {
        kind = 27
        target = type
    }

    /**
     * The loader here is the one registerWindowListener and loadConsumerClass cast target to.
     */
    constructor(loader: ClassLoader) {
        kind = 19
        target = loader
    }

    override fun attachCompleter(completer: FutureCompleter): Any {
        // The completer can be attached only once; a second call fails the state check while
        // completer is already non-null.
        Preconditions.checkState("The result can only set once!", (target as ListFuture).completer == null)
        (target as ListFuture).completer = completer
        return "ListFuture[${this}]"
    }

    constructor(source: TaskCompletionSource<*>) {
        // onSuccess completes this source.
        kind = 26
        target = source
    }

    override fun then(result: Any?): Task<Any?> {
        // The outcome depends only on this reference: a non-null value gives a succeeded task
        // holding it as an ApiResult, and null gives a failed task.
        val reference = target as AtomicReference<*>

        return if (reference.get() != null) {
            Tasks.forResult<Any?>(
                reference.get() as ApiResult
            )
        } else {
            Tasks.forException<Any?>(
                j_2(Status.i)
            )
        }

    }

    // Picks the log channel for the level, then logs with as many arguments as were passed.
    override fun zza(level: Int, message: String?, args: List<*>?, isService: Boolean, isPlain: Boolean) {
        // Levels 1 and 4 map to verbose and debug, and unlisted levels map to info. For 2 and 5,
        // isService selects the service channel, otherwise a false isPlain selects the client
        // channel, and only when both flags lead past those checks is the plain channel
        // used. For example, level 5 with false and true logs to warning.
        var s0: LogChannel
        when (level) {
            1 -> {
                val log = ((target as LoggingComponent).host as MeasurementHost).log
                MeasurementHost.checkLog(log)
                s0 = log.verbose
            }

            2 -> {
                val host = (target as LoggingComponent).host as MeasurementHost
                if (isService) {
                    val log = host.log
                    MeasurementHost.checkLog(log)
                    s0 = log.serviceError
                } else if (!isPlain) {
                    val log = host.log
                    MeasurementHost.checkLog(log)
                    s0 = log.clientError
                } else {
                    val log = host.log
                    MeasurementHost.checkLog(log)
                    s0 = log.error
                }
            }

            4 -> {
                val log = ((target as LoggingComponent).host as MeasurementHost).log
                MeasurementHost.checkLog(log)
                s0 = log.debug
            }

            5 -> {
                val host = (target as LoggingComponent).host as MeasurementHost
                if (isService) {
                    val log = host.log
                    MeasurementHost.checkLog(log)
                    s0 = log.serviceWarning
                } else if (!isPlain) {
                    val log = host.log
                    MeasurementHost.checkLog(log)
                    s0 = log.clientWarning
                } else {
                    val log = host.log
                    MeasurementHost.checkLog(log)
                    s0 = log.warning
                }
            }

            else -> {
                val log = ((target as LoggingComponent).host as MeasurementHost).log
                MeasurementHost.checkLog(log)
                s0 = log.info
            }
        }

        // args must be non-null because of the !!. With one to three parameters, the first
        // one goes before the message in each call. With four or more, only the message is logged.
        when (args!!.size) {
            0 -> s0.log(message)
            1 -> s0.logWithArg(args[0], message)
            2 -> s0.logWithTwoArgs(args[0], message, args[1])
            3 -> s0.logWithThreeArgs(args[0], message, args[1], args[2])
            else -> s0.log(message)
        }
    }

    override fun postDelayedAction(
        token: MenuModel,
        entry: MenuEntry
    ) {
        val s = (target as CascadingPopup).handler

        // Clears every pending callback on the shared handler, not only those for this token, so
        // at most one delayed action is pending at a time.
        s.removeCallbacksAndMessages(null)
        var j = -1

        // Finds the menu by identity. For example, with three shown menus and token at index 1, j
        // becomes 1 and the next popup is shownMenus[2]. If token is at index 2, no next popup
        // exists and null is passed.
        for (i in 0 until (target as CascadingPopup).shownMenus.size) {
            if (token === (target as CascadingPopup).shownMenus.get(i).menu) {
                j = i
                break
            }
        }

        // A menu that is not currently shown gets no delayed action.
        if (j == -1) return

        val h1 = HoverCallback(
            this,
            if ((j + 1) < (target as CascadingPopup).shownMenus.size) (target as CascadingPopup).shownMenus.get(j + 1) else null,
            entry,
            token,
            0
        )

        val startTime: Long = SystemClock.uptimeMillis()
        // The callback fires 200 ms of uptime after now. Posting with token as the message token
        // lets removeCallbacks cancel it by token.
        val fireTime: Long = startTime + 200L

        (target as CascadingPopup).handler.postAtTime(h1, token, fireTime)

    }

    /**
     * Only callbacks posted with this token are removed, unlike postDelayedAction, which clears
     * all of them.
     */
    override fun removeCallbacks(token: MenuModel, item: MenuItem?) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(token)
    }

    override fun onFailure(e: Exception) {
        // Only a ServiceException reschedules a refresh; any other exception is ignored here.
        if (e is ServiceException) {

            TokenRefresher.logger.debug("Failure to refresh token; scheduling refresh after failure")
            val refresher = (target as RefreshController).refresher

            // Doubles the delay up to 960 seconds; any other value starts over at 30.
            val delay = refresher.delaySeconds.toInt()
            if (delay == 30 || delay == 60 || delay == 120 || delay == 240 || delay == 480) {
                refresher.delaySeconds *= 2L
            } else if (delay == 960) {
                refresher.delaySeconds = 960L
            } else {
                refresher.delaySeconds = 30L
            }

            // For example, a delay of 120 becomes 240, the next refresh time is now plus 240000
            // ms, and the same 240000 ms delay is used for the post.
            refresher.nextRefreshTimeMillis = System.currentTimeMillis() + refresher.delaySeconds * 1000
            TokenRefresher.logger.debug(TextJoiner.join("Scheduling refresh for ", refresher.nextRefreshTimeMillis))

            refresher.handler.postDelayed(refresher.refreshTask, refresher.delaySeconds * 1000)

        }
    }

    /**
     * The string result completes the source as a TokenResult whose first two fields are null.
     */
    override fun onSuccess(result: Any?) {
        (target as TaskCompletionSource<Any?>).setResult(
            TokenResult(
                null,
                null,
                result as String?
            )
        )
    }

    /**
     * Generic constructor that stores any collaborator with a caller-chosen kind, so the caller
     * must keep the two consistent.
     */
    constructor(obj: Any?, kind: Int) {
        this.kind = kind
        target = obj
    }

    fun startSession(l: Long) {
        // Must run on the worker thread, and does nothing unless the host is enabled.
        val b = target as SessionComponent; b.checkOnWorkerThread()

        if ((b.host as MeasurementHost).isEnabled()) {

            val q = (b.host as MeasurementHost)
            MeasurementHost.checkPrefs(q.prefs)
            q.prefs.lastActiveTime.set(l)

            // The logged time is elapsed realtime, not the l passed in.
            val r: Long = SystemClock.elapsedRealtime()
            MeasurementHost.checkLog(q.log)
            q.log.debug.logWithArg(r, "Session started, time")
            // The session id is the timestamp in whole seconds, so l = 5000123 gives 5000. The id
            // is stored both as user property "_sid" and in prefs.
            val o: Long = l / 1000L

            val host = (b.host as MeasurementHost)
            val eventLogger = host.eventLogger
            MeasurementHost.checkEventLogger(eventLogger)
            eventLogger.setUserProperty(l, o, "auto", "_sid")
            MeasurementHost.checkPrefs(q.prefs)
            q.prefs.sessionId.set(o)
            // Clearing the flag keeps trackSession from starting another session until expiry sets
            // it again.
            q.prefs.startNewSession.set(false)

            val events = Bundle()
            events.putLong("_sid", o)
            val sessionLogger = host.eventLogger
            MeasurementHost.checkEventLogger(sessionLogger)
            sessionLogger.logEvent("auto", "_s", events, l)
            val s0 = q.prefs.ffrValue.get()


            // "_ssr" is logged only when a stored ffr value is non-empty.
            if (!TextUtils.isEmpty(s0)) {
                val attachParams = Bundle()
                attachParams.putString("_ffr", s0)
                MeasurementHost.checkEventLogger(sessionLogger)
                sessionLogger.logEvent("auto", "_ssr", attachParams, l)
            }
        }
    }

    fun trackSession(timestamp: Long, isFirst: Boolean) {
        val b = target as SessionComponent
        // Requires the worker thread and an initialized component.
        b.checkOnWorkerThread(); b.checkInitialized()

        MeasurementHost.checkPrefs((b.host as MeasurementHost).prefs)
        // Expiry is tested before lastActiveTime is overwritten with timestamp. On expiry the
        // new-session flag is set and the session controller is reset.
        if ((b.host as MeasurementHost).prefs.hasSessionExpired(timestamp)) {
            MeasurementHost.checkPrefs((b.host as MeasurementHost).prefs)
            (b.host as MeasurementHost).prefs.startNewSession.set(true)
            (b.host as MeasurementHost).sessionController().resetSession()
        }

        MeasurementHost.checkPrefs((b.host as MeasurementHost).prefs)
        (b.host as MeasurementHost).prefs.lastActiveTime.set(timestamp)
        // The flag may also be left over from checkForeground, so a session can start here even
        // without a fresh expiry.
        if ((b.host as MeasurementHost).prefs.startNewSession.get()) {
            startSession(timestamp)
        }
    }

    fun checkForeground() {
        val b = target as SessionComponent
        b.checkOnWorkerThread()

        MeasurementHost.checkPrefs((b.host as MeasurementHost).prefs)
        // After expiry, the new-session flag is set even when the process is not in the
        // foreground, so a later trackSession starts the session instead.
        if ((b.host as MeasurementHost).prefs.hasSessionExpired(System.currentTimeMillis())) {
            MeasurementHost.checkPrefs((b.host as MeasurementHost).prefs)
            (b.host as MeasurementHost).prefs.startNewSession.set(true)
            val ai = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(ai)
            // A session starts immediately only for a foreground process.
            if (ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                MeasurementHost.checkLog((b.host as MeasurementHost).log)
                (b.host as MeasurementHost).log.debug.log("Detected application was in foreground")
                startSession(System.currentTimeMillis())
            }
        }

    }

    fun dispatchMenuItem(item: MenuItem): Boolean {
        when (kind) {
            // Kind 1 forwards the item to the window callback for the options panel. Every other kind
            // treats target as a Toolbar.
            1 -> return (target as ToolbarMenuHost).windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
            else -> return if ((target as Toolbar).y0.a()) {
                true
            } else {
                if ((target as Toolbar).A0 != null) {
                    ((target as Toolbar).A0 as DispatchAdapter).dispatchMenuItem(item)
                } else {
                    false
                }
            }
        }
    }

}
