package com.example.sdcarddeployer

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds one HTTP client and one shared byte counter, so the counter tracks one download at a time
 * per instance.
 */
class DownloadHelper {
    private val client = HttpClient(Android)

    /**
     * Total bytes written to disk so far, including any existing bytes when
     * resuming. Updated throughout [downloadFile] so callers outside the
     * coroutine can read the current resume position.
     */
    @Volatile var bytesWrittenSoFar: Long = 0
        private set

    /**
     * Download a file from [urlString] to [destinationFile], updating [progressFlow],
     * [downloadStatus], [downloadedBytesFlow] and [totalBytesFlow] with progress, status text and raw byte values.
     *
     * If [resumeOffset] is positive, a `Range` request header is added and, when the
     * server answers with 206 Partial Content, the file is opened in append mode so only the
     * missing tail is fetched.  Falls back to a full download if the server
     * returns 200 OK instead of 206 Partial Content.
     */
    suspend fun downloadFile(
        urlString: String,
        destinationFile: File,
        progressFlow: MutableStateFlow<Float>,
        downloadStatus: MutableStateFlow<String>,
        resumeOffset: Long = 0L,
        downloadedBytesFlow: MutableStateFlow<Long>? = null,
        totalBytesFlow: MutableStateFlow<Long>? = null
    ): DownloadResult {
        // Runs on the IO dispatcher because file writes and fd sync block.
        return withContext(Dispatchers.IO) {
            // Reset shared counter so callers observe a clean start
            bytesWrittenSoFar = resumeOffset
            try {
                downloadStatus.value = if (resumeOffset > 0L) "در حال ازسرگیری دانلود..." else "در انتظار دانلود..."
                if (resumeOffset <= 0L) progressFlow.value = 0f

                // Add the Range header on the request builder when resuming
                val statement = client.prepareGet(urlString) {
                    if (resumeOffset > 0L) {
                        header(HttpHeaders.Range, "bytes=${resumeOffset}-")
                    }
                }

                // Use execute { } so the response channel remains open for streaming
                statement.execute { response ->
                    if (!response.status.isSuccess()) {
                        downloadStatus.value = "خطای شبکه: ${response.status}"
                        return@execute DownloadResult.Failed("HTTP ${response.status.value}")
                    }

                    val isPartialContent = (response.status == HttpStatusCode.PartialContent)
                    // Without a Content-Length this is -1, and per-chunk progress is then skipped
                    // until completion.
                    val contentLength = response.contentLength() ?: -1L

                    // If the server returned 200 when we asked for a resume, start fresh
                    val bytesResumed: Long
                    val totalFileBytes: Long
                    when {
                        // The server honoured the range, so the body is only the missing tail:
                        // offset 4,000 plus 6,000 body bytes gives 10,000 total.
                        resumeOffset > 0 && isPartialContent && contentLength > 0 -> {
                            bytesResumed = resumeOffset
                            totalFileBytes = resumeOffset + contentLength
                        }
                        // A 200 reply carries the whole file, so writing restarts at byte zero.
                        resumeOffset > 0 && !isPartialContent -> {
                            // Server ignored Range – redownload from scratch
                            bytesResumed = 0L
                            totalFileBytes = contentLength
                        }
                        else -> {
                            bytesResumed = resumeOffset
                            totalFileBytes = contentLength
                        }
                    }

                    // Sync shared counter with what we actually start writing
                    bytesWrittenSoFar = bytesResumed

                    if (downloadedBytesFlow != null) downloadedBytesFlow.value = bytesResumed
                    if (totalBytesFlow != null) totalBytesFlow.value = totalFileBytes

                    val channel: ByteReadChannel = response.bodyAsChannel()
                    var totalBytesRead = bytesResumed
                    // Starts at the already-held percentage (2,500 of 10,000 gives 25) so resumed
                    // progress is not re-emitted.
                    var lastPercent = if (totalFileBytes > 0) (totalBytesRead.toFloat() / totalFileBytes).let { (it * 100).roundToInt() } else 0

                    var speedStartTime = System.currentTimeMillis()
                    var speedBytesAccum = 0L
                    val downloadBuffer = ByteArray(8192)

                    // Appends only when resuming from a 206 reply; otherwise the existing file is
                    // truncated.
                    FileOutputStream(destinationFile, bytesResumed > 0).use { fos ->
                        while (!channel.isClosedForRead) {
                            val bytesRead = channel.readAvailable(downloadBuffer)
                            // A count of zero or less ends the loop, even if the channel is not
                            // yet closed.
                            if (bytesRead <= 0) break
                            fos.write(downloadBuffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                            bytesWrittenSoFar = totalBytesRead   // keep shared counter live
                            speedBytesAccum += bytesRead

                            if (totalFileBytes > 0) {
                                val progress = totalBytesRead.toFloat() / totalFileBytes
                                val percent = (progress * 100).roundToInt()
                                // Emits only when the whole percentage rises, so at most about 100
                                // updates instead of one per 8 KB buffer.
                                if (percent > lastPercent) {
                                    lastPercent = percent
                                    progressFlow.value = progress
                                }
                            }

                            val now = System.currentTimeMillis()
                            val elapsed = now - speedStartTime
                            if (elapsed >= 1000) {
                                // Multiplies before dividing to keep integer precision: 3,000,000
                                // bytes over 1,500 ms gives 2,000,000 B/s.
                                val speedBps = (speedBytesAccum * 1000) / elapsed
                                // The LRE and PDF marks keep the left-to-right speed text in order
                                // inside right-to-left status text.
                                downloadStatus.value = "در حال دانلود... \u202A${formatSpeed(speedBps)}\u202C"
                                if (downloadedBytesFlow != null) downloadedBytesFlow.value = totalBytesRead
                                speedStartTime = now
                                speedBytesAccum = 0L
                            }
                        }
                        fos.flush()
                        // A failed sync is ignored; the data is already flushed and the download
                        // still counts as completed.
                        try { fos.fd.sync() } catch (_: Exception) {}
                    }

                    // The in-loop update fires at most once per second, so the final count is
                    // pushed here.
                    if (downloadedBytesFlow != null) downloadedBytesFlow.value = totalBytesRead
                    progressFlow.value = 1f
                    downloadStatus.value = "دانلود کامل شد"
                    DownloadResult.Completed(destinationFile)
                }
            } catch (e: CancellationException) {
                // Re-throw so the calling coroutine correctly transitions to cancelled state.
                // Swallowing CancellationException breaks structured concurrency.
                throw e
            } catch (e: Exception) {
                downloadStatus.value = "دانلود با شکست مواجه شد: ${e.message}"
                // Exceptions without a message fall back to a fixed text.
                DownloadResult.Failed(e.message ?: "خطای ناشناخته")
            }
        }
    }

    private fun formatSpeed(bytesPerSecond: Long): String {
        return when {
            // 1,048,576 is 1024 × 1024, so 1,572,864 B/s shows as 1.50 MB/s.
            bytesPerSecond >= 1_048_576 -> "%.2f MB/s".format(bytesPerSecond / 1_048_576f)
            bytesPerSecond >= 1_024 -> "%.1f KB/s".format(bytesPerSecond / 1_024f)
            else -> "$bytesPerSecond B/s"
        }
    }
}
