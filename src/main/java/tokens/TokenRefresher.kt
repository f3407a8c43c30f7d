/*
 * Holds what a token refresh needs: the handler and refresh task, a delay and a next refresh time
 * that both start at zero, and one logger shared by all instances.
 */
package tokens

import android.os.Handler
import logging.Logger

class TokenRefresher(@JvmField val handler: Handler, @JvmField val refreshTask: Runnable) {
    @JvmField
    var delaySeconds = 0L

    @JvmField
    var nextRefreshTimeMillis = 0L

    companion object {
        @JvmField
        val logger = Logger("TokenRefresher")
    }
}

class RefreshController(@JvmField val refresher: TokenRefresher)

class TokenResult(@JvmField val a: Any?, @JvmField val b: Any?, @JvmField val token: String?)
