/*
 * An output whose close only sets a flag, so repeated closes change nothing.
 */
package camera

import surface.ClosableOutput

class OutputSurface : ClosableOutput {
    @JvmField
    var closed = false

    override fun close() {
        closed = true
    }
}
