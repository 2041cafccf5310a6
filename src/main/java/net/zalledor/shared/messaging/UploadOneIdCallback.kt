/*
 * Forwards each upload progress value to ring, together with the shared shown holder, the file and
 * its thread.
 */
package net.zalledor.shared.messaging

import kotlin.jvm.internal.Ref

/** Progress callback of `uploadOne`: hands each progress value to `ring`. */
internal class UploadOneIdCallback(
    private val shown: Ref.DoubleRef,
    private val pf: PendingFile,
    private val thread: ChatThread,
) : (Double) -> Unit {
    override fun invoke(p: Double) {
        ring(shown, pf, thread, p)
    }
}
