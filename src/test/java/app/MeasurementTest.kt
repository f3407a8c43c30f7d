/*
 * Robolectric tests for the measurement path through DispatchAdapter and CompatAdapter: which log
 * channel each level reaches, how sessions start from a timestamp, an expired timeout, a flag or a
 * foreground process, the worker-looper check, event forwarding and deferral, debug loggability
 * and consent source codes. Assertions read EventStore, the prefs and ShadowLog directly.
 */
package app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.Log
import analytics.AnalyticsConnectorImpl
import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import measurement.ConsentSource
import measurement.ConsentType
import measurement.EventStore
import measurement.LoggingComponent
import measurement.MeasurementHost
import measurement.MeasurementLog
import measurement.MeasurementPrefs
import measurement.MeasurementRuntime
import measurement.MeasurementService
import measurement.SessionComponent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.EnumMap

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private val store = EventStore()
    private val shared = RuntimeEnvironment.getApplication().getSharedPreferences("measurement", 0)
    /**
     * A 1000 ms session timeout, which the timestamps in trackSession straddle.
     */
    private val prefs = MeasurementPrefs(shared, 1000L)
    private val host = MeasurementHost(MeasurementLog("FA"), prefs, store, true)
    /**
     * Marked initialized and bound to the main looper, so session calls made from the test pass
     * both SessionComponent checks.
     */
    private val component = SessionComponent(host, Looper.getMainLooper()).apply { initialized = true }
    private val sessions = DispatchAdapter(component, 0)

    /**
     * Pairs of priority and message logged under the tag, in order.
     */
    private fun logs(tag: String = "FA") = ShadowLog.getLogsForTag(tag).map { it.type to it.msg }

    @Test
    fun logLevelsPickTheirChannel() {
        val adapter = DispatchAdapter(LoggingComponent(host), 0)
        // Per the expected list, level 1 maps to VERBOSE, 4 to DEBUG, 3 to INFO, 2 to ERROR and 5
        // to WARN.
        adapter.zza(1, "v", listOf<Any?>(), false, false)
        adapter.zza(4, "d", listOf(1), false, false)
        adapter.zza(3, "i", listOf(1, 2), false, false)
        adapter.zza(2, "e", listOf(1, 2, 3), true, true)
        // With four arguments and the first flag false, only "e" is expected, without its
        // arguments.
        adapter.zza(2, "e", listOf(1, 2, 3, 4), false, true)
        adapter.zza(5, "w", listOf<Any?>(), false, false)
        adapter.zza(5, "w", listOf<Any?>(), false, true)
        val expected = listOf(
            Log.VERBOSE to "v", Log.DEBUG to "d: 1", Log.INFO to "i: 1, 2", Log.ERROR to "e: 1, 2, 3",
            Log.ERROR to "e", Log.WARN to "w", Log.WARN to "w"
        )
        assertEquals(expected, logs())
        // A null argument list throws NullPointerException rather than logging.
        assertThrows(NullPointerException::class.java) { adapter.zza(1, "v", null, false, false) }
    }

    @Test
    fun startSessionStoresAndLogsTheSession() {
        prefs.ffrValue.set("ffr")
        // 5000123 ms gives session id 5000, the whole seconds, while last activity keeps the exact
        // milliseconds.
        sessions.startSession(5000123L)
        assertEquals(5000L, prefs.sessionId.get())
        assertEquals(5000123L, prefs.lastActiveTime.get())
        assertFalse(prefs.startNewSession.get())
        assertEquals(5000L, store.userProperties["_sid"])
        // One start logs "_s" carrying the id, then "_ssr" carrying the stored ffr value, and
        // clears the new-session flag.
        assertEquals(listOf("_s", "_ssr"), store.events.map { it.name })
        assertEquals(5000L, store.events[0].params!!.getLong("_sid"))
        assertEquals("ffr", store.events[1].params!!.getString("_ffr"))
        assertTrue(logs().single().second.startsWith("Session started, time: "))
        // A disabled host starts nothing.
        DispatchAdapter(SessionComponent(MeasurementHost(MeasurementLog("FA"), prefs, store, false), Looper.getMainLooper()), 0).startSession(1L)
        assertEquals(2, store.events.size)
    }

    @Test
    fun trackSessionStartsOnExpiryOrFlag() {
        // Last activity starts at 0, so 5000 is past the 1000 ms timeout and starts a session.
        sessions.trackSession(5000L, false)
        assertEquals(listOf("_s"), store.events.map { it.name })
        // 5900 is 900 ms after the start at 5000, within the timeout, so no event.
        sessions.trackSession(5900L, false)
        assertEquals(1, store.events.size)
        prefs.startNewSession.set(true)
        // 6000 is not past the timeout either, so only the flag starts this second session.
        sessions.trackSession(6000L, false)
        assertEquals(2, store.events.size)
        val uninitialized = DispatchAdapter(SessionComponent(host, Looper.getMainLooper()), 0)
        // A component never marked initialized makes trackSession throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { uninitialized.trackSession(1L, false) }
    }

    private fun importance(value: Int) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(manager).setProcesses(listOf(RunningAppProcessInfo().apply { pid = Process.myPid(); importance = value }))
    }

    @Test
    fun checkForegroundStartsAtOnceOnlyForAForegroundProcess() {
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        // A foreground process starts a session at once and logs the detection.
        sessions.checkForeground()
        assertEquals(listOf("_s"), store.events.map { it.name })
        assertEquals("Detected application was in foreground", logs().first().second)
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        prefs.lastActiveTime.set(0L)
        // In the background with last activity 0, no event follows; only the new-session flag is
        // raised.
        sessions.checkForeground()
        assertEquals(1, store.events.size)
        assertTrue(prefs.startNewSession.get())
        prefs.startNewSession.set(false)
        prefs.lastActiveTime.set(System.currentTimeMillis())
        sessions.checkForeground()
        assertFalse(prefs.startNewSession.get())
    }

    @Test
    fun offTheWorkerLooperSessionsThrow() {
        val worker = HandlerThread("worker").apply { start() }
        val adapter = DispatchAdapter(SessionComponent(host, worker.looper), 0)
        // The test thread's looper differs from the worker's, so the thread check throws.
        assertThrows(IllegalStateException::class.java) { adapter.startSession(1L) }
        worker.quit()
    }

    @Test
    fun processStreamForwardsAppExceptionEvent() {
        val bundle = Bundle()
        // processStream must hand on the very same Bundle, with origin "clx" and name "_ae".
        DispatchAdapter(AnalyticsConnectorImpl(store), 0).processStream(bundle)
        val event = store.events.single()
        assertEquals(listOf("clx", "_ae"), listOf(event.origin, event.name))
        assertTrue(event.params === bundle)
    }

    @Test
    fun logEventDefersToTheServiceOrDropsWithoutAppId() {
        val service = MeasurementService(MeasurementRuntime("app", MeasurementLog("FA")), Handler(Looper.getMainLooper()), store)
        val adapter = CompatAdapter(0, service)
        // The event is posted to the service's handler, so nothing is stored until the looper
        // idles.
        adapter.logEvent("app", "purchase", null)
        assertTrue(store.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("purchase", store.events.single().name)
        // An empty appId and a service with no runtime both drop their event, and only one warning
        // is logged.
        adapter.logEvent("", "lost", null)
        CompatAdapter(0, MeasurementService(null, Handler(Looper.getMainLooper()), store)).logEvent(null, "lost", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, store.events.size)
        assertEquals(listOf(Log.WARN to "AppId not known when logging event: lost"), logs())
    }

    @Test
    fun isDebugLoggableOnlyForEmptyAppIdAndDebugTag() {
        ShadowLog.setLoggable("FA", Log.DEBUG)
        // True only with an empty appId and FA loggable at DEBUG; a non-empty appId fails, as does
        // a null appId under another tag.
        assertTrue(CompatAdapter(0, MeasurementRuntime("", MeasurementLog("FA"))).isDebugLoggable())
        assertFalse(CompatAdapter(0, MeasurementRuntime("app", MeasurementLog("FA"))).isDebugLoggable())
        assertFalse(CompatAdapter(0, MeasurementRuntime(null, MeasurementLog("other"))).isDebugLoggable())
    }

    @Test
    fun consentSources() {
        val given = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        given[ConsentType.AD_STORAGE] = ConsentSource.MANIFEST
        val adapter = CompatAdapter(given)
        // putSource leaves the caller's map at MANIFEST; the expected string holds '2', which is
        // ConsentSource.toCode of TCF.
        adapter.putSource(ConsentType.AD_STORAGE, ConsentSource.TCF)
        assertEquals(ConsentSource.MANIFEST, given[ConsentType.AD_STORAGE])
        assertEquals("12000", adapter.toString())
        val codes = CompatAdapter(20)
        // Read through ConsentSource.toCode, the expected last digits give TCF for -30, API for
        // -20 and 0, MANIFEST for -10, INITIALIZATION for 30 and UNSET for 10.
        val expected = mapOf(-30 to "2", -20 to "1", 0 to "1", -10 to "3", 30 to "4", 10 to "0")
        for ((code, source) in expected) {
            codes.putSourceForCode(ConsentType.AD_PERSONALIZATION, code)
            assertEquals("1000$source", codes.toString())
        }
    }
}
