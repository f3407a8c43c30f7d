package runnables

import camera.OutputSurface
import surface.ClosableOutput
import surface.DefaultOutputProcessor

// Code 20: hands the output to the processor.
class BiArgRunnable(@JvmField val code: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
    override fun run() {
        (first as DefaultOutputProcessor).outputs.add(second as OutputSurface)
    }
}

// Code 14: closes the output.
class ArgRunnable(@JvmField val arg: Any?, @JvmField val code: Int) : Runnable {
    override fun run() {
        (arg as ClosableOutput).close()
    }
}
