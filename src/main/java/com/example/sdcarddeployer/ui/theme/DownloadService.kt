/*
 * Runs a foreground service that downloads one file into the app cache and pauses or resumes it on
 * command. Callers use the companion helpers, which send an action intent; onStartCommand shows
 * the foreground notification first, then routes to beginFreshDownload, pauseDownload or
 * resumeDownload. The pending temp file, URL, byte count, phase and status are kept in
 * DownloadRepository, written there and read back when resuming. runDownload launches each
 * transfer on an IO scope, waits for any previous run, and mirrors progress into the notification.
 * Its finally block releases the wake lock and stops the service only if no newer run has started
 * since.
 */
package com.example.sdcarddeployer.ui.theme

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.sdcarddeployer.DownloadHelper
import com.example.sdcarddeployer.DownloadPhase
import com.example.sdcarddeployer.DownloadRepository
import com.example.sdcarddeployer.DownloadResult
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : Service() {

    companion object {
        const val ACTION_START = "com.example.sdcarddeployer.action.START_DOWNLOAD"
        const val ACTION_PAUSE = "com.example.sdcarddeployer.action.PAUSE_DOWNLOAD"
        const val ACTION_RESUME = "com.example.sdcarddeployer.action.RESUME_DOWNLOAD"
        const val EXTRA_URL = "extra_url"

        private const val CHANNEL_ID = "download_channel"
        private const val NOTIFICATION_ID = 1001

        /**
         * Each helper goes through startForegroundService, so onStartCommand must call
         * startForeground promptly for every action, which it does before any other work.
         */
        fun startNew(context: Context, url: String) {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_URL, url)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun pause(context: Context) {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_PAUSE
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun resume(context: Context) {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = ACTION_RESUME
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * A SupervisorJob keeps a failing download coroutine from cancelling the scope; onDestroy
     * cancels it to end all work at once.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    /**
     * Latest launched run. runDownload hands the previous value to the new coroutine, which joins
     * it before writing.
     */
    private var downloadJob: Job? = null
    // Counts runDownload calls on the main thread, so that a run that ends after a newer one began
    // leaves the service to it.
    private var runCount = 0
    /**
     * Shared across runs; its bytesWrittenSoFar is read both when pausing and after cancellation.
     */
    private val downloadHelper = DownloadHelper()
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        DownloadRepository.init(applicationContext)
        createNotificationChannelIfNeeded()
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, so a
     * resume relies only on the pending state saved in DownloadRepository.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // With no URL in the intent, this falls back to the URL stored in the repository.
                val url = intent.getStringExtra(EXTRA_URL) ?: DownloadRepository.firmwareUrl.value
                startForegroundCompat(buildNotification("در انتظار دانلود...", 0, true))
                beginFreshDownload(url)
            }
            ACTION_PAUSE -> {
                startForegroundCompat(buildNotification("در حال توقف...", currentPercent(), true))
                pauseDownload()
            }
            ACTION_RESUME -> {
                startForegroundCompat(buildNotification("در حال ازسرگیری دانلود...", currentPercent(), true))
                resumeDownload()
            }
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Not bindable; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling serviceJob also cancels any running download and its progress collector.
     */
    override fun onDestroy() {
        updateWakeLock(acquire = false)
        serviceJob.cancel()
        super.onDestroy()
    }

    /**
     * Progress is a fraction that toInt truncates, e.g. 0.379 gives 37.
     */
    private fun currentPercent(): Int = (DownloadRepository.downloadProgress.value * 100).toInt()

    private fun beginFreshDownload(fileUrl: String) {
        if (fileUrl.isBlank()) {
            DownloadRepository.setStatus("خطا: لطفا یک آدرس فریمور تنظیم کنید.")
            DownloadRepository.setPhase(DownloadPhase.IDLE)
            stopForegroundAndSelf()
            return
        }

        val cacheDir = applicationContext.cacheDir
        val rawFileName = fileUrl.substringAfterLast("/", "downloaded_file.bin")
            .substringBefore("?")
            .substringBefore("#")
        val decodedFileName = try {
            URLDecoder.decode(rawFileName, "UTF-8")
        } catch (_: Exception) {
            rawFileName
        }.let { File(it).name }.trim().ifEmpty { "downloaded_file.bin" }

        val tempFile = File(cacheDir, "$decodedFileName.part")
        // A fresh start never appends to stale bytes left by an earlier partial file of the same
        // name.
        if (tempFile.exists()) tempFile.delete()

        // Stored before launching, because runDownload reads the temp file and URL back from the
        // repository rather than taking them as arguments.
        DownloadRepository.savePendingDownload(tempFile, fileUrl, bytesSoFar = 0L)
        runDownload(resumeOffset = 0L)
    }

    private fun pauseDownload() {
        // Pausing only applies while downloading; in any other phase the command just stops the
        // service.
        if (DownloadRepository.downloadPhase.value != DownloadPhase.DOWNLOADING) {
            stopForegroundAndSelf()
            return
        }
        // Saved before cancelling; runDownload saves the final count again once the writes have
        // stopped, since the loop can still write after this read.
        DownloadRepository.updatePendingBytes(downloadHelper.bytesWrittenSoFar)
        DownloadRepository.setPhase(DownloadPhase.PAUSED)
        DownloadRepository.setStatus("دانلود متوقف شد")
        downloadJob?.cancel()
        // stopForegroundAndSelf will be called from within the coroutine's finally block
        // after the download is actually cancelled. Do not call it here separately.
    }

    private fun resumeDownload() {
        // Resuming needs both the recorded temp file and its data on disk; the offset comes from
        // the byte count saved at pause.
        val tempFile = DownloadRepository.pendingTempFile
        if (tempFile == null || !tempFile.exists()) {
            DownloadRepository.setStatus("چیزی برای ازسرگیری وجود ندارد، لطفا دوباره شروع کنید.")
            DownloadRepository.setPhase(DownloadPhase.IDLE)
            stopForegroundAndSelf()
            return
        }
        runDownload(resumeOffset = DownloadRepository.downloadedBytesSoFar)
    }

    /**
     * Starts a run for whatever pending download the repository holds; a zero offset means a fresh
     * start, a positive one means continuing the temp file.
     */
    private fun runDownload(resumeOffset: Long) {
        val tempFile = DownloadRepository.pendingTempFile ?: run {
            stopForegroundAndSelf()
            return
        }
        val fileUrl = DownloadRepository.pendingFileUrl

        // Numbered on the main thread, where onStartCommand runs; the finally block compares this
        // number with runCount to see whether a newer run has begun.
        val run = ++runCount
        val previousJob = downloadJob
        // Acquired for every run, but released only in the finally block of the newest one.
        updateWakeLock(acquire = true)
        downloadJob = serviceScope.launch {
            // A paused run may still be writing the file: wait for it, then go on from the count it saved.
            previousJob?.join()
            DownloadRepository.setPhase(DownloadPhase.DOWNLOADING)

            // Child coroutine that collects progress until cancelled in finally. It posts only
            // when the whole percent changes, e.g. 0.501 then 0.509 both give 50, so the second is
            // skipped.
            val notifJob =
                launch {
                    var lastPercent = -1
                    DownloadRepository.downloadProgress.collect { p ->
                        val percent = (p * 100).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            updateNotification(
                                buildNotification("دانلود و نصب", percent, false),
                            )
                        }
                    }
                }

            try {
                when (
                    val result =
                        downloadHelper.downloadFile(
                            urlString = fileUrl,
                            destinationFile = tempFile,
                            progressFlow = DownloadRepository.downloadProgressMutable,
                            downloadStatus = DownloadRepository.downloadStatusMutable,
                            resumeOffset = if (resumeOffset > 0L) DownloadRepository.downloadedBytesSoFar else 0L,
                            downloadedBytesFlow = DownloadRepository.downloadedBytesMutable,
                            totalBytesFlow = DownloadRepository.totalBytesMutable,
                        )
                ) {
                    is DownloadResult.Completed -> {
                        // Strips the suffix in the same directory, e.g. "fw.bin.part" becomes
                        // "fw.bin"; any existing file of that name is deleted first so the
                        // download replaces it.
                        val finalFile = File(result.file.parent, result.file.name.removeSuffix(".part"))
                        if (finalFile.exists()) finalFile.delete()
                        result.file.renameTo(finalFile)

                        DownloadRepository.markDownloaded(finalFile)
                        DownloadRepository.setPhase(DownloadPhase.DOWNLOADED)
                        DownloadRepository.setStatus("دانلود شد: ${finalFile.name}")
                    }
                    is DownloadResult.Failed -> {
                        DownloadRepository.setStatus("دانلود ناموفق: ${result.message}")
                        DownloadRepository.setPhase(DownloadPhase.IDLE)
                    }
                }
            } catch (_: CancellationException) {
                // Treated as a pause. Phase + status already updated by pauseDownload().
                DownloadRepository.updatePendingBytes(downloadHelper.bytesWrittenSoFar)
            } finally {
                // Runs on completion, failure and pause alike, so the wake lock is released and the
                // service stopped, unless a newer run has begun and will do both itself; checked on the
                // main thread, where commands start runs. Waits for the collector, so that it posts
                // nothing after the notification is removed.
                withContext(NonCancellable) { notifJob.cancelAndJoin() }
                // NonCancellable lets these steps suspend even though the coroutine itself was
                // cancelled by a pause; Main makes the runCount check line up with where runs are
                // numbered.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (run == runCount) {
                        updateWakeLock(acquire = false)
                        stopForegroundAndSelf()
                    }
                }
            }
        }
    }

    /**
     * The data-sync type applies from API 29; older versions take 0.
     */
    private fun startForegroundCompat(notification: Notification) {
        val fgsType =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, fgsType)
    }

    private fun stopForegroundAndSelf() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Also cancels the notification, so that none is left once the service stops.
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    /**
     * Creates the lock once and reuses it. Acquiring uses a timeout of 6 * 60 * 60 * 1000 =
     * 21,600,000 ms, six hours, so the lock lapses on its own; the isHeld checks skip acquiring a
     * held lock and releasing one not held.
     */
    private fun updateWakeLock(acquire: Boolean) {
        var localWakeLock = wakeLock
        if (acquire) {
            if (localWakeLock == null) {
                val powerManager = getSystemService(POWER_SERVICE) as PowerManager
                localWakeLock =
                    powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "SDCardDeployer::DownloadWakeLock",
                    )
                wakeLock = localWakeLock
            }
            if (localWakeLock?.isHeld == false) {
                wakeLock?.acquire((6 * 60 * 60 * 1000).toLong())
            }
        } else {
            if (localWakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
    }

    /**
     * Channels exist from API 26 only. IMPORTANCE_LOW keeps progress updates silent, and the
     * channel is created once, then found by its id on later starts.
     */
    private fun createNotificationChannelIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "دانلود و نصب",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "نمایش وضعیت" }
                channel.setShowBadge(false)
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Tapping opens the app's launch activity when the package has one, otherwise no content
     * intent is set. The percent is clamped, e.g. 120 shows a full bar and -1 an empty one.
     */
    private fun buildNotification(text: String, percent: Int, indeterminate: Boolean, ongoing: Boolean = true): Notification {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent =
            intent?.let { launchIntent ->
                PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("به\u200cروزرسانی XCar")
            .setContentText(text)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, percent.coerceIn(0, 100), indeterminate)
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }
        return builder.build()
    }

    /**
     * Posts under the foreground notification's id, so the same notification is replaced in place
     * instead of a second one appearing.
     */
    private fun updateNotification(notification: Notification) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }
}
