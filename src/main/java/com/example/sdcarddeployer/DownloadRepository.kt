/*
 * Holds the state of a single firmware download as StateFlows that other code can observe, and
 * mirrors the finished file path and a pending partial download (temp file path, URL, byte count)
 * into SharedPreferences so they survive a process restart. init must run before any method that
 * reaches prefs(). init restores a finished file first, and a pending download only moves the
 * phase to PAUSED when no finished file was restored. Callers drive phase and status through the
 * setters, record progress with savePendingDownload and updatePendingBytes, and finish with
 * markDownloaded, which stores the result and clears the pending entries.
 */
package com.example.sdcarddeployer

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * دانلود فایل‌بایت — مخزن Singleton فقط برای وضعیت دانلود (Download).
 */
object DownloadRepository {

    /**
     * Assigned only in init; calling prefs() before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Guards init against repeated calls. Nothing sets it back to false.
     */
    private var initialized = false

    // ── State ──
    private val _downloadPhase = MutableStateFlow(DownloadPhase.IDLE)
    val downloadPhase: StateFlow<DownloadPhase> = _downloadPhase.asStateFlow()

    /**
     * Internal so code in this module can write progress directly, while outside callers get only
     * the read-only views below.
     */
    internal val downloadProgressMutable = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = downloadProgressMutable.asStateFlow()
    internal val downloadStatusMutable = MutableStateFlow("")
    val downloadStatus: StateFlow<String> = downloadStatusMutable.asStateFlow()
    internal val downloadedBytesMutable = MutableStateFlow(0L)
    val downloadedBytes: StateFlow<Long> = downloadedBytesMutable.asStateFlow()
    internal val totalBytesMutable = MutableStateFlow(0L)
    val totalBytes: StateFlow<Long> = totalBytesMutable.asStateFlow()

    private val _downloadedFile = MutableStateFlow<File?>(null)
    val downloadedFile: StateFlow<File?> = _downloadedFile.asStateFlow()

    private val _firmwareUrl = MutableStateFlow(DEFAULT_FIRMWARE_URL)
    val firmwareUrl: StateFlow<String> = _firmwareUrl.asStateFlow()

    const val DEFAULT_FIRMWARE_URL = ""
    /**
     * Tracks the persisted byte count; updatePendingBytes changes this field but not the
     * downloadedBytes flow.
     */
    var downloadedBytesSoFar: Long = 0L
        private set
    var pendingFileUrl: String = ""
        private set

    // SharedPreferences keys
    private const val PREFS_NAME = "sdcard_deployer_prefs"
    private const val KEY_DOWNLOADED_FILE_PATH = "downloaded_file_path"
    private const val KEY_PENDING_TEMP_PATH = "pending_temp_file_path"
    private const val KEY_PENDING_URL = "pending_download_url"
    private const val KEY_DOWNLOADED_BYTES = "downloaded_bytes_so_far"

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        appContext = context.applicationContext

        val prefs = prefs()

        // Load downloaded file
        val savedFilePath = prefs.getString(KEY_DOWNLOADED_FILE_PATH, null)
        if (savedFilePath != null) {
            val file = File(savedFilePath)
            // A missing or zero-length file counts as absent, and its key is removed so later
            // inits skip it.
            if (file.exists() && file.length() > 0L) {
                _downloadedFile.value = file
                _downloadPhase.value = DownloadPhase.DOWNLOADED
                downloadStatusMutable.value = "دانلود شد: ${file.name}"
                downloadProgressMutable.value = 1f
            } else {
                prefs.edit().remove(KEY_DOWNLOADED_FILE_PATH).apply()
            }
        }

        // Check pending download
        val pendingPath = prefs.getString(KEY_PENDING_TEMP_PATH, null)
        val pendingUrl = prefs.getString(KEY_PENDING_URL, null)
        // Both path and URL must be stored; if either is missing, no pending download is restored.
        if (pendingPath != null && pendingUrl != null) {
            val f = File(pendingPath)
            // If the temp file is gone or empty, the pending keys stay in preferences and are
            // checked again on the next init.
            if (f.exists() && f.length() > 0L) {
                pendingTempFile = f
                pendingFileUrl = pendingUrl
                downloadedBytesSoFar = prefs.getLong(KEY_DOWNLOADED_BYTES, 0L)
                // فقط وقتی DOWNLOADED نیستیم، PAUSED نشان بده
                if (_downloadPhase.value != DownloadPhase.DOWNLOADED) {
                    _downloadPhase.value = DownloadPhase.PAUSED
                    downloadStatusMutable.value = "دانلود قطع شد - برای ازسرگیری روی «ادامه دانلود» بزنید"
                    downloadProgressMutable.value = 0f
                }
            }
        }
    }

    /**
     * Looked up on each call, in private mode, so every method reads and writes the same named
     * store.
     */
    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun updateFirmwareUrl(url: String) {
        // Input is trimmed, so "  abc " becomes "abc", and blank input falls back to
        // DEFAULT_FIRMWARE_URL.
        _firmwareUrl.value = url.trim().ifEmpty { DEFAULT_FIRMWARE_URL }
    }

    fun setPhase(phase: DownloadPhase) { _downloadPhase.value = phase }
    fun setStatus(status: String) { downloadStatusMutable.value = status }

    // PendingDownload
    var pendingTempFile: File? = null
        private set

    /**
     * Resets totalBytes to 0 while setting downloaded bytes; apply() writes the preferences
     * asynchronously.
     */
    fun savePendingDownload(tempFile: File, url: String, bytesSoFar: Long) {
        pendingTempFile = tempFile
        pendingFileUrl = url
        downloadedBytesSoFar = bytesSoFar
        downloadedBytesMutable.value = bytesSoFar
        totalBytesMutable.value = 0L
        prefs().edit()
            .putString(KEY_PENDING_TEMP_PATH, tempFile.absolutePath)
            .putString(KEY_PENDING_URL, url)
            .putLong(KEY_DOWNLOADED_BYTES, bytesSoFar)
            .apply()
    }

    fun updatePendingBytes(bytesSoFar: Long) {
        downloadedBytesSoFar = bytesSoFar
        prefs().edit().putLong(KEY_DOWNLOADED_BYTES, bytesSoFar).apply()
    }

    /**
     * Only forgets the temp file; it does not delete it from disk.
     */
    fun clearPendingDownload() {
        pendingTempFile = null
        pendingFileUrl = ""
        downloadedBytesSoFar = 0L
        prefs().edit()
            .remove(KEY_PENDING_TEMP_PATH)
            .remove(KEY_PENDING_URL)
            .remove(KEY_DOWNLOADED_BYTES)
            .apply()
    }

    /**
     * Does not change the phase; the caller sets DOWNLOADED separately through setPhase. The path
     * is saved before the pending entries are cleared.
     */
    fun markDownloaded(file: File) {
        _downloadedFile.value = file
        prefs().edit()
            .putString(KEY_DOWNLOADED_FILE_PATH, file.absolutePath)
            .apply()
        clearPendingDownload()
    }
}
