/*
 * Checks the task and future adapters: the back-off after a failed token refresh, completing a
 * TaskCompletionSource, continuations over an AtomicReference or an App Check token, attaching a
 * completer only once, and the argument checks of the provider builder. Assertions read back the
 * source's task, the refresher's fields or the shadow log.
 */
package app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.j_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import concurrent.FutureCompleter
import errors.ServiceException
import errors.StatusException
import futures.ListFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import results.ApiResult
import tokens.RefreshController
import tokens.TokenRefresher
import tokens.TokenResult
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @Test
    fun refreshFailureBacksOffAndReschedules() {
        var refreshes = 0
        val refresher = TokenRefresher(Handler(Looper.getMainLooper())) { refreshes++ }
        val adapter = DispatchAdapter(RefreshController(refresher), 0)
        refresher.delaySeconds = 120
        val before = System.currentTimeMillis()
        // A ServiceException doubles 120 to 240 seconds and sets the next refresh about 240000 ms
        // ahead; the range allows 1000 ms for the call itself.
        adapter.onFailure(ServiceException())
        assertEquals(240L, refresher.delaySeconds)
        assertTrue(refresher.nextRefreshTimeMillis - before in 240000L..241000L)
        // The refresh is posted rather than run: there is none at 239 seconds and one once the
        // 240th second passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(239))
        assertEquals(0, refreshes)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, refreshes)
        // mapOf keeps insertion order, so the pairs run in sequence: 30 doubles to 60, 480 goes to
        // 960, 960 stays at 960, and 7 comes out as 30.
        val steps = mapOf(30L to 60L, 480L to 960L, 960L to 960L, 7L to 30L)
        for ((from, to) in steps) {
            refresher.delaySeconds = from
            adapter.onFailure(ServiceException())
            assertEquals(to, refresher.delaySeconds)
        }
        // A failure that is not a ServiceException leaves the delay at 30 instead of doubling it
        // to 60.
        adapter.onFailure(IllegalStateException())
        assertEquals(30L, refresher.delaySeconds)
    }

    @Test
    fun tokenCompletesTheSource() {
        val source = TaskCompletionSource<Any?>()
        DispatchAdapter(source).onSuccess("token")
        assertEquals("token", (source.task.result as TokenResult).token)
    }

    @Test
    fun referenceContinuation() {
        val result = ApiResult()
        // A set reference completes the task with that same ApiResult; an empty one fails it with
        // a j_2 carrying Status.i.
        assertSame(result, DispatchAdapter(AtomicReference(result), 0).then(null).result)
        val failed = DispatchAdapter(AtomicReference<Any?>(null), 0).then(null)
        assertSame(Status.i, (failed.exception as j_2).status)
    }

    @Test
    fun completerAttachesOnce() {
        val future = ListFuture()
        val adapter = DispatchAdapter(future, 0)
        val completer = FutureCompleter()
        // Attaching returns a label built from the adapter's toString and stores the completer on
        // the future; a second attach throws.
        assertEquals("ListFuture[$adapter]", adapter.attachCompleter(completer))
        assertSame(completer, future.completer)
        val e = assertThrows(IllegalStateException::class.java) { adapter.attachCompleter(FutureCompleter()) }
        assertEquals("The result can only set once!", e.message)
    }

    @Test
    fun compatContinuations() {
        assertEquals(true, CompatAdapter(0, null).then(null as Any?).result)
        val uri = Uri.parse("https://example.test/path?a=1")
        // A failed token task returns the Uri unchanged and writes one log line. A token is
        // appended as appCheckToken after a=1, with its space encoded as %20.
        assertEquals(uri, CompatAdapter(0, uri).then(Tasks.forException<Any?>(Exception("boom"))))
        assertEquals(
            "https://example.test/path?a=1&appCheckToken=t%201",
            CompatAdapter(0, uri).then(Tasks.forResult<Any?>(TokenResult(null, null, "t 1"))).toString()
        )
        // single() also shows that the successful path logged nothing.
        assertEquals("Unexpected error getting App Check token: boom", ShadowLog.getLogsForTag("RecaptchaActivity").single().msg)
    }

    @Test
    fun recaptchaFailureFailsOnlyForUnauthorizedDomain() {
        val refused = TaskCompletionSource<Any?>()
        val error = StatusException("ERROR_UNAUTHORIZED_DOMAIN")
        // ERROR_UNAUTHORIZED_DOMAIN fails the source with that same exception, while
        // ERROR_INTERNAL completes it with a TokenResult that holds no token.
        CompatAdapter(0, refused).onFailure(error)
        assertSame(error, refused.task.exception)
        val goesOn = TaskCompletionSource<Any?>()
        CompatAdapter(0, goesOn).onFailure(StatusException("ERROR_INTERNAL"))
        assertNull((goesOn.task.result as TokenResult).token)
    }

    @Test
    fun providerBuilder() {
        val auth = FirebaseAuth("app")
        val builder = CompatAdapter.newProviderBuilder("facebook.com", auth)
        // facebook.com needs an auth whose app is set, google.com passes with a null app, and an
        // empty provider id is rejected.
        assertEquals(listOf("facebook.com", 0), listOf(builder.providerId, builder.code))
        assertEquals("google.com", CompatAdapter.newProviderBuilder("google.com", FirebaseAuth(null)).providerId)
        assertThrows(IllegalArgumentException::class.java) { CompatAdapter.newProviderBuilder("facebook.com", FirebaseAuth(null)) }
        assertThrows(IllegalArgumentException::class.java) { CompatAdapter.newProviderBuilder("", auth) }
    }
}
