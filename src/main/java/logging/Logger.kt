/*
 * Wraps android.util.Log: debug uses the instance's tag; static error takes its own tag and
 * throwable.
 */
package logging

import android.util.Log

class Logger(private val tag: String) {
    fun debug(msg: String) {
        Log.d(tag, msg)
    }

    companion object {
        @JvmStatic
        fun error(tag: String, msg: String, throwable: Throwable?) {
            Log.e(tag, msg, throwable)
        }
    }
}
