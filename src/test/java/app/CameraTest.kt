/*
 * Robolectric tests for DispatchAdapter and CompatAdapter in camera paths: default target names
 * and classes, the target each constructor code picks, how a delivered output reaches
 * DefaultOutputProcessor or gets closed, and how a failed open changes SessionController state and
 * what it logs.
 */
package app

import android.util.Log
import androidx.camera.core.impl.f0_2
import androidx.camera.core.impl.t0_2
import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import camera.OutputSurface
import camera.TargetConfig
import capture.SessionController
import capture.SessionState
import capture.SynchronizedOpener
import com.google.firebase.messaging.v_2
import compat.Api30Impl
import compat.QuirkCollection
import futures.FutureListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import quirks.DeviceQuirk
import quirks.ValueQuirk
import surface.DefaultOutputProcessor
import usecase.TargetUseCase
import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @Test
    fun targetDefaultsAreFilled() {
        val adapter = DispatchAdapter(8, 0)
        // The default name is the canonical class name, a dash and a UUID; UUID.fromString throws
        // unless the rest parses as one.
        val name = adapter.b().d(TargetConfig.OPTION_TARGET_NAME) as String
        val prefix = "${TargetUseCase::class.java.canonicalName}-"
        assertTrue(name.startsWith(prefix))
        UUID.fromString(name.removePrefix(prefix))
        // The built config carries TargetUseCase as its class and the very same generated name.
        val built = adapter.h().config
        assertEquals(TargetUseCase::class.java, built.d(TargetConfig.OPTION_TARGET_CLASS))
        assertEquals(name, built.d(TargetConfig.OPTION_TARGET_NAME))
    }

    @Test
    fun givenNameIsKeptAndWrongClassRefused() {
        val options = t0_2.l()
        options.r(TargetConfig.OPTION_TARGET_NAME, "front")
        assertEquals("front", DispatchAdapter(options).b().d(TargetConfig.OPTION_TARGET_NAME))
        // A target class other than TargetUseCase makes construction throw
        // IllegalArgumentException.
        options.r(TargetConfig.OPTION_TARGET_CLASS, String::class.java)
        assertThrows(IllegalArgumentException::class.java) { DispatchAdapter(options) }
    }

    @Test
    fun implementationAndQuirkChoice() {
        // Each assertion pins the target that one constructor code or quirk set yields, null
        // included.
        assertTrue(DispatchAdapter(13, 0).target is Api30Impl)
        assertNull(DispatchAdapter(20, 0).target)
        assertTrue(DispatchAdapter(3, 0).target is DeviceQuirk)
        assertNull(CompatAdapter(19).target)
        assertEquals(EnumMap::class.java, CompatAdapter(20).target!!.javaClass)
        val other = CompatAdapter(7)
        assertEquals(6, other.kind)
        assertTrue(other.target is DeviceQuirk)
        // A ValueQuirk in the collection makes its value the target; with only DeviceQuirk the
        // target is null.
        assertEquals("value", CompatAdapter(QuirkCollection(listOf(DeviceQuirk(), ValueQuirk("value")))).target)
        assertNull(CompatAdapter(QuirkCollection(listOf(DeviceQuirk()))).target)
        val config = f0_2()
        assertSame(config, CompatAdapter(0, config).n())
    }

    @Test
    fun outputGoesToARunningProcessor() {
        // This executor runs each task inline, so onSuccess has finished its work before the
        // assertions.
        val processor = DefaultOutputProcessor { it.run() }
        val output = OutputSurface()
        CompatAdapter(0, v_2(processor)).onSuccess(output)
        assertEquals(listOf(output), processor.outputs)
        assertFalse(output.closed)
        // A code 4 adapter leaves the processor's outputs at the single earlier output.
        CompatAdapter(4, v_2(processor)).onSuccess(OutputSurface())
        assertEquals(1, processor.outputs.size)
    }

    @Test
    fun outputIsClosedWhenTheProcessorCannotTakeIt() {
        // Released before use, so the processor runs onRejected, which must close the output.
        val released = DefaultOutputProcessor { it.run() }.apply { this.released.set(true) }
        val output = OutputSurface()
        CompatAdapter(0, v_2(released)).onSuccess(output)
        assertTrue(output.closed)
        // A shut-down executor throws RejectedExecutionException from execute, the other path to
        // onRejected.
        val executor = Executors.newSingleThreadExecutor().apply { shutdown() }
        val rejected = DefaultOutputProcessor(executor)
        val other = OutputSurface()
        CompatAdapter(0, v_2(rejected)).onSuccess(other)
        assertTrue(other.closed)
        assertTrue(rejected.outputs.isEmpty())
    }

    /**
     * Every failure reaching a code 4 adapter must stop the opener, whatever the state or error.
     */
    private fun fail(state: SessionState, error: Throwable): SessionController {
        val session = SessionController(SynchronizedOpener(), state)
        (CompatAdapter(4, session) as FutureListener<Any?>).onFailure(error)
        assertTrue(session.openerHolder.opener.stopped)
        return session
    }

    @Test
    fun failedOpenAbortsOnlyInOpeningClosedOrReleasing() {
        // An IllegalStateException in OPENING, CLOSED or RELEASING ends in RELEASED and logs one
        // line naming the prior state.
        for (state in listOf(SessionState.OPENING, SessionState.CLOSED, SessionState.RELEASING)) {
            assertEquals(SessionState.RELEASED, fail(state, IllegalStateException()).state)
        }
        assertEquals(
            listOf("Opening session with fail OPENING", "Opening session with fail CLOSED", "Opening session with fail RELEASING"),
            ShadowLog.getLogsForTag("CaptureSession").map { it.msg }
        )
        // A CancellationException in OPENING and an IllegalStateException in OPENED keep the state
        // and add no log line, so the count stays 3.
        assertEquals(SessionState.OPENING, fail(SessionState.OPENING, CancellationException()).state)
        assertEquals(SessionState.OPENED, fail(SessionState.OPENED, IllegalStateException()).state)
        assertEquals(3, ShadowLog.getLogsForTag("CaptureSession").size)
        (CompatAdapter(0, null) as FutureListener<Any?>).onFailure(IllegalStateException())
        // The failure on a code 0 adapter with a null target must log exactly one ERROR under its
        // own tag.
        val log = ShadowLog.getLogsForTag("SurfaceProcessorNode").single()
        assertEquals(listOf(Log.ERROR, "Downstream node failed to provide Surface."), listOf(log.type, log.msg))
    }
}
