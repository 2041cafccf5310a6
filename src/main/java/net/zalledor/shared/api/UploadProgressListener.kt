/*
 * Forwards Ktor upload progress to a callback, using the size of the byte array being sent
 * whenever Ktor reports no content length.
 */
package net.zalledor.shared.api

import io.ktor.client.content.ProgressListener

/**
 * Ktor [ProgressListener] adapter, fed the encoded body size when the content
 * length is unknown.
 */
internal class UploadProgressListener(
    private val onProgress: (Long, Long) -> Unit,
    private val bytes: ByteArray,
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        onProgress.invoke(bytesSentTotal, contentLength ?: bytes.size.toLong())
    }
}
