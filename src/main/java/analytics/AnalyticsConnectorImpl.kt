/*
 * Forwards an analytics event to EventStore unchanged, stamped with the current wall-clock time in
 * milliseconds.
 */
package analytics

import android.os.Bundle
import measurement.EventStore

class AnalyticsConnectorImpl(private val store: EventStore) {
    fun logEvent(origin: String, name: String, params: Bundle?) {
        store.logEvent(origin, name, params, System.currentTimeMillis())
    }
}
