/*
 * Uploads a send's files using three parallel workers that share one set of claimed indices. Each
 * worker repeatedly claims the first eligible file and uploads it through uploadOne. The call
 * returns once every worker has finished.
 */
package net.zalledor.shared.messaging

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Uploads the pending files of [send] across three workers; each worker claims the next file that
 *  is neither removed nor uploaded yet. */
internal suspend fun ChatThread.deliver(send: PendingSend) = coroutineScope {
    // Indices already taken by a worker, so that no file is uploaded twice.
    val claimed = mutableSetOf<Int>()
    fun nextIndex(): Int? {
        val idx = send.files.indices.firstOrNull { i ->
            val f = send.files[i]
            !f.removed && f.fileId == null && !claimed.contains(i)
        } ?: return null
        claimed.add(idx)
        return idx
    }
    (0 until 3).map {
        launch {
            while (true) {
                // Null means no eligible file is left, which ends this worker's loop.
                val idx = nextIndex() ?: break
                val pf = send.files[idx]
                val d = async { uploadOne(pf) }
                // Kept on the file so that removing the file can cancel this upload.
                pf.job = d
                try { d.await() } catch (e: CancellationException) {
                    // removing the file cancels its own upload — that's not a send failure
                    if (!pf.removed) throw e
                }
            }
        }
    }.joinAll()
}
