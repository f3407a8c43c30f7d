/*
 * Measurement support types: leveled log channels, preference-backed session values, an in-memory
 * event store, and a host bundling them for components and the service. MeasurementPrefs reads and
 * writes straight through SharedPreferences, while EventStore only appends to memory. Consent
 * sources map to one-character codes by ordinal.
 */
package measurement

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

// Writes each message, then its arguments, to android.util.Log at the channel's priority.
class LogChannel(private val tag: String, private val priority: Int) {
    /**
     * Each variant writes the message first and then its arguments in the order given, whatever
     * their parameter order.
     */
    fun log(msg: String?) = write(msg)
    fun logWithArg(a: Any?, msg: String?) = write(msg, a)
    fun logWithTwoArgs(a: Any?, msg: String?, b: Any?) = write(msg, a, b)
    fun logWithThreeArgs(a: Any?, msg: String?, b: Any?, c: Any?) = write(msg, a, b, c)
    fun report(a: Any?, msg: String?) = write(msg, a)

    private fun write(msg: String?, vararg args: Any?) {
        // "i" with 1 and 2 gives "i: 1, 2"; no arguments gives just "i", and a null message prints
        // "null".
        Log.println(priority, tag, if (args.isEmpty()) "$msg" else args.joinToString(", ", "$msg: "))
    }
}

class MeasurementLog(private val tag: String) {
    @JvmField val verbose = LogChannel(tag, Log.VERBOSE)
    @JvmField val debug = LogChannel(tag, Log.DEBUG)
    @JvmField val info = LogChannel(tag, Log.INFO)
    @JvmField val warning = LogChannel(tag, Log.WARN)
    /**
     * warn is the same channel object as warning, not a second one.
     */
    @JvmField val warn = warning
    @JvmField val error = LogChannel(tag, Log.ERROR)
    /**
     * error, serviceError and clientError are distinct channels that all log at ERROR under one
     * tag.
     */
    @JvmField val serviceError = LogChannel(tag, Log.ERROR)
    @JvmField val clientError = LogChannel(tag, Log.ERROR)
    @JvmField val serviceWarning = LogChannel(tag, Log.WARN)
    @JvmField val clientWarning = LogChannel(tag, Log.WARN)

    fun getTag() = tag
}

// The measurement values kept in SharedPreferences.
class MeasurementPrefs(private val store: SharedPreferences, private val sessionTimeoutMillis: Long) {
    @JvmField val lastActiveTime = Pref("last_active_time", 0L)
    @JvmField val sessionId = Pref("session_id", 0L)
    @JvmField val startNewSession = Pref("start_new_session", false)
    @JvmField val ffrValue = Pref<String?>("ffr", null)

    /**
     * Strictly greater: with a 1000 ms timeout and last activity at 5000, 5900 is not expired,
     * 6001 is.
     */
    fun hasSessionExpired(timestamp: Long) = timestamp - lastActiveTime.get() > sessionTimeoutMillis

    inner class Pref<T>(private val key: String, private val default: T) {
        /**
         * Reads the whole map each time; a missing key or a stored null yields the default.
         */
        @Suppress("UNCHECKED_CAST")
        fun get(): T = store.all[key] as T? ?: default

        fun set(value: T) {
            val editor = store.edit()
            // Longs and Booleans keep their type; every other value is stored through putString,
            // so it must be a String or null.
            when (value) {
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> editor.putString(key, value as String?)
            }
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply()
        }
    }
}

// The measurement event store: keeps the events and user properties that reach it.
class EventStore {
    @JvmField val events = ArrayList<Event>()
    @JvmField val userProperties = HashMap<String, Any?>()

    fun setUserProperty(timestamp: Long, value: Any?, origin: String, name: String) {
        // Only the latest value per name is kept; timestamp and origin are not stored.
        userProperties[name] = value
    }

    fun logEvent(origin: String, name: String?, params: Bundle?, timestamp: Long) {
        // Events are appended in call order, with no de-duplication.
        events.add(Event(origin, name, params, timestamp))
    }

    data class Event(val origin: String, val name: String?, val params: Bundle?, val timestamp: Long)
}

class SessionTimer(private val prefs: MeasurementPrefs) {
    // Ends the current session by forgetting its id.
    fun resetSession() = prefs.sessionId.set(0L)
}

class MeasurementHost(
    @JvmField val log: MeasurementLog,
    @JvmField val prefs: MeasurementPrefs,
    @JvmField val eventLogger: EventStore,
    private val enabled: Boolean
) {
    fun isEnabled() = enabled

    /**
     * Each call makes a new SessionTimer over the same prefs.
     */
    fun sessionController() = SessionTimer(prefs)

    // Each check throws IllegalStateException when the component is missing.
    companion object {
        @JvmStatic
        fun checkLog(log: MeasurementLog?) = checkNotNull(log) { "Component not created" }

        @JvmStatic
        fun checkPrefs(prefs: MeasurementPrefs?) = checkNotNull(prefs) { "Component not created" }

        @JvmStatic
        fun checkEventLogger(eventLogger: EventStore?) = checkNotNull(eventLogger) { "Component not created" }
    }
}

open class LoggingComponent(@JvmField val host: MeasurementHost)

// A component whose work runs on the worker looper.
class SessionComponent(host: MeasurementHost, private val worker: Looper) : LoggingComponent(host) {
    @JvmField
    var initialized = false

    /**
     * A thread with no looper gets null from myLooper, which also fails the check.
     */
    fun checkOnWorkerThread() = check(Looper.myLooper() == worker) { "Call expected from worker thread" }

    fun checkInitialized() = check(initialized) { "Not initialized" }
}

class MeasurementRuntime(@JvmField val appId: String?, @JvmField val log: MeasurementLog) {
    companion object {
        /**
         * Succeeds whenever the log is non-null, and returns it.
         */
        @JvmStatic
        fun checkInitialized(log: MeasurementLog?) = MeasurementHost.checkLog(log)
    }
}

class MeasurementService(@JvmField val runtime: MeasurementRuntime?, private val scheduler: Handler, @JvmField val events: EventStore) {
    fun getScheduler() = scheduler
}

interface EventLogger {
    fun logEvent(appId: String?, name: String?, params: Bundle?)
}

enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

enum class ConsentSource {
    UNSET, API, TCF, MANIFEST, INITIALIZATION;

    companion object {
        /**
         * Offset from '0' by ordinal: UNSET is '0', API '1', TCF '2', MANIFEST '3', INITIALIZATION
         * '4'.
         */
        @JvmStatic
        fun toCode(source: ConsentSource) = '0' + source.ordinal
    }
}
