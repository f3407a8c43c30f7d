package surface

import camera.OutputSurface
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

interface ClosableOutput {
    fun close()
}

class DefaultOutputProcessor(private val executor: Executor) {
    @JvmField
    val released = AtomicBoolean(false)

    @JvmField
    val outputs = ArrayList<OutputSurface>()

    // Runs task on the executor, or onRejected when the executor refuses it or the processor is
    // released by the time it runs.
    fun execute(task: Runnable, onRejected: Runnable) {
        try {
            executor.execute { if (released.get()) onRejected.run() else task.run() }
        } catch (e: RejectedExecutionException) {
            onRejected.run()
        }
    }
}
