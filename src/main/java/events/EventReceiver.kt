/*
 * Receives a possibly null Bundle of stream data for processing.
 */
package events

import android.os.Bundle

interface EventReceiver {
    fun processStream(bundle: Bundle?)
}
