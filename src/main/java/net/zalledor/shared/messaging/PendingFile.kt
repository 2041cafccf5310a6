/*
 * Tracks one queued attachment's upload state: its server id, running job, progress and removal
 * flag.
 */
package net.zalledor.shared.messaging

import kotlinx.coroutines.Job

// An attachment queued for upload as part of a pending send.

internal class PendingFile(val file: OutgoingFile) {
    var fileId: String? = null
    var job: Job? = null           // the running upload
    var progress: Double = 0.0
    var removed = false
}
