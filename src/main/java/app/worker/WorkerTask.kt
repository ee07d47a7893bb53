/*
 * Runs a CoroutineWorker from a suspend call; notImplemented always throws IllegalStateException.
 */
package app.worker

import androidx.work.CoroutineWorker

class WorkerTask(private val worker: CoroutineWorker) {
    suspend fun runWorker() = worker.a()

    suspend fun notImplemented() { throw IllegalStateException("Not implemented") }
}
