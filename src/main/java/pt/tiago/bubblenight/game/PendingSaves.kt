package pt.tiago.bubblenight.game

import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An ordered queue of pending writes.
 *
 * Every submitted write is kept and run in submission order: a failure never
 * discards an earlier write and never lets a later one overtake it.
 *
 * Typical use: [enqueue] every save, then call [flush] to run the queued writes.
 */
class PendingSaves<T> {
    private val writes = ArrayDeque<suspend () -> T>()
    private val mutex = Mutex()

    /** True while at least one write has not yet succeeded. */
    val pending: Boolean get() = writes.isNotEmpty()

    /** True once a flush hit a failing write that is still queued. */
    var failed: Boolean = false
        private set

    fun enqueue(write: suspend () -> T) {
        writes.addLast(write)
    }

    /**
     * Runs queued writes in order until one fails or the queue drains. A
     * failed write stays queued, and the remaining writes wait behind it.
     * Returns the result of the last write run, or null if none ran.
     */
    suspend fun flush(): T? = mutex.withLock {
        var result: T? = null
        while (writes.isNotEmpty()) {
            /*
             * Run before popping: a failed write must stay at the head so a
             * later success can never overtake it. CancellationException
             * propagates untouched so a coroutine cancelled mid-write does not
             * mark the queue as failed.
             */
            val write = writes.first()
            result = try {
                write()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Set before rethrowing so a caller catching the exception already sees it.
                failed = true
                throw e
            }
            // Popped only after success, so the next flush reruns a failed write in full before
            // any later one.
            writes.removeFirst()
        }
        // Reached only once the queue drains, so failed stays true after any flush that threw. A
        // flush on an empty queue also clears it and returns null.
        failed = false
        result
    }
}
