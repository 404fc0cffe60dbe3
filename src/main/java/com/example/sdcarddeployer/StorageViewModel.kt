/*
 * Drives a screen that downloads a firmware archive and installs it onto a removable memory card.
 * Download state is mirrored from DownloadRepository and driven through DownloadService, while the
 * card list is rebuilt by fetchSdCards whenever the system reports a volume change and again after
 * each install. A background poll reads a remote text file for the newest version and its link,
 * which the download button falls back to. Installing wipes the chosen card, unpacks the archive
 * onto it, writes a version marker and mirrors progress into state flows and an ongoing
 * notification. Listeners registered in init are removed in onCleared.
 */
package com.example.sdcarddeployer

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.sdcarddeployer.ui.theme.DownloadService
import java.io.File
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class StorageViewModel(app: Application) : AndroidViewModel(app) {

    private var mediaReceiver: BroadcastReceiver? = null
    /**
     * Held as Any? and cast where used, so the field type does not name the API 30 callback class;
     * only one of this and mediaReceiver is ever set, matching the SDK branch taken at
     * registration.
     */
    private var storageVolumeCallback: Any? = null

    // ==== دانلود (از DownloadRepository) ====
    val firmwareUrl: StateFlow<String> = DownloadRepository.firmwareUrl
    val downloadPhase: StateFlow<DownloadPhase> = DownloadRepository.downloadPhase
    val downloadProgress: StateFlow<Float> = DownloadRepository.downloadProgress
    val downloadStatus: StateFlow<String> = DownloadRepository.downloadStatus
    val downloadedFile: StateFlow<File?> = DownloadRepository.downloadedFile
    val downloadedBytes: StateFlow<Long> = DownloadRepository.downloadedBytes
    val totalBytes: StateFlow<Long> = DownloadRepository.totalBytes

    /**
     * Empty until the total size is known; for example 524288 of 2097152 bytes reads "512.00 KB /
     * 2.00 MB".
     */
    val downloadSizeText: StateFlow<String> = combine(downloadedBytes, totalBytes) { done, total ->
        if (total > 0) "${formatSize(done)} / ${formatSize(total)}" else ""
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // نسخهٔ آخرین آپدیت دسترسی‌پذیر
    private val _latestVersion = MutableStateFlow(-1)
    val latestVersion: StateFlow<Int> = _latestVersion

    // ==== بخش دپلوی (نصب روی حافظه) ====
    private val _deployPhase = MutableStateFlow(DeployPhase.IDLE)
    val deployPhase: StateFlow<DeployPhase> = _deployPhase
    private val _deployProgress = MutableStateFlow(0f)
    val deployProgress: StateFlow<Float> = _deployProgress
    private val _deployStatus = MutableStateFlow("")
    val deployStatus: StateFlow<String> = _deployStatus

    private val _sdCardList = MutableStateFlow<List<String>>(emptyList())
    val sdCardList: StateFlow<List<String>> = _sdCardList

    private val _selectedCard = MutableStateFlow<String>("")
    val selectedCard: StateFlow<String> = _selectedCard

    private val _selectedCardDetails = MutableStateFlow<StorageDetails?>(null)
    val selectedCardDetails: StateFlow<StorageDetails?> = _selectedCardDetails

    /**
     * Keyed by volume description and rebuilt from scratch on every fetchSdCards; if two volumes
     * share a description the list shows both but the map keeps only the later one's details.
     */
    private val storageMap = mutableMapOf<String, StorageDetails>()
    private val storageHelper = StorageHelper(app)

    /**
     * All four conditions must hold: download finished, the file exists, the card has a resolved
     * root directory, and no install is running. File existence is checked only when one of the
     * four flows emits.
     */
    val canDeploy: StateFlow<Boolean> = combine(
        downloadPhase, downloadedFile, _selectedCardDetails, _deployPhase
    ) { dPhase, df, card, ph ->
        (dPhase == DownloadPhase.DOWNLOADED) &&
                (df?.exists() == true) &&
                (card?.directory != null) &&
                ph == DeployPhase.IDLE
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // برای دانلود، پس از واکشی نسخه جدید لینک ذخیره می‌شود
    var currentDownloadUrl: String = ""

    /**
     * Polls up to 55 times, 5 seconds apart (about 270 seconds of waiting), and stops early once a
     * download link has been stored; a failed fetch leaves earlier values untouched and simply
     * waits for the next round.
     */
    private fun startPeriodicUpdateCheck() {
        viewModelScope.launch {
            val infoUrl = "https://updates.example/firmware/file_list.txt"
            repeat(55) { i ->
                if (!isActive) return@launch
                val info = fetchUpdateInfo(infoUrl)
                if (info != null) {
                    _latestVersion.value = info.version
                    currentDownloadUrl = info.downloadUrl
                }
                // اگر لینک پیدا شد، دیگر ادامه نده
                if (currentDownloadUrl.isNotEmpty()) return@launch
                if (i == 54) return@launch // آخرین تلاش انجام شد
                delay(5_000L) // هر 5 ثانیه
            }
        }
    }
    /**
     * Both paths call fetchSdCards on every mount change so the card list and selection stay
     * current.
     */
    private fun registerStorageListeners() {
        val context = getApplication<Application>()
        val sm = ContextCompat.getSystemService(context, StorageManager::class.java) ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // با هر تغییر (اتصال/جداسازی/تغییر پارتیشن‌ها)، لیست کارت‌ها را رفرش کن
            storageVolumeCallback = object : StorageManager.StorageVolumeCallback() {
                override fun onStateChanged(volume: StorageVolume) {
                    super.onStateChanged(volume)
                    fetchSdCards()
                }
            }
            sm.registerStorageVolumeCallback(
                context.mainExecutor,
                storageVolumeCallback as StorageManager.StorageVolumeCallback
            )
        } else {
            // پشتیبانی از <R
            mediaReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    fetchSdCards()
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                // Media broadcasts carry a file: URI as their data, so without this scheme the
                // filter would match none of them.
                addDataScheme("file")
            }
            // From Android 13 a runtime receiver must state whether it is exported; this one only
            // needs system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mediaReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                context.registerReceiver(mediaReceiver, filter)
            }
        }
    }
    // ==== init ====
    init {
        // بازیابی وضعیت دانلود
        DownloadRepository.init(getApplication())

        // Listeners go in before the first scan so a card inserted right after the scan still
        // triggers a refresh.
        registerStorageListeners()
        fetchSdCards()
        startPeriodicUpdateCheck()
    }
    override fun onCleared() {
        super.onCleared()

        val context = getApplication<Application>()
        val sm = ContextCompat.getSystemService(context, StorageManager::class.java)

        // Uses the same SDK test as registration, so it unregisters exactly the listener that was
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageVolumeCallback?.let { cb ->
                sm?.unregisterStorageVolumeCallback(cb as StorageManager.StorageVolumeCallback)
            }
        } else {
            mediaReceiver?.let { r ->
                context.unregisterReceiver(r)
            }
        }
    }
    // ==== API عمومی برای UI ====

    fun updateFirmwareUrl(url: String) {
        DownloadRepository.updateFirmwareUrl(url)
    }

    // واکشی اطلاعات نسخه/لینک از سرور
    suspend fun fetchUpdateInfo(
        infoUrl: String = "https://updates.example/firmware/file_list.txt"
    ): UpdateInfo? = withContext(Dispatchers.IO) {
        // Takes the last line starting with "Ver:" as the version and the last line starting with
        // "http" as the link; both must be found or the result is null. A network or parse
        // exception also yields null, so callers treat every failure as "no info yet".
        try {
            val content = URL(infoUrl).readText()
            var version = -1
            var downloadUrl = ""
            for (line in content.lines()) {
                val trimmed = line.trim()
                if (trimmed.startsWith("Ver:", ignoreCase = true)) {
                    version = trimmed.substringAfter("Ver:").trim().toIntOrNull() ?: -1
                }
                if (trimmed.startsWith("http", ignoreCase = true)) {
                    downloadUrl = trimmed
                }
            }
            if (version != -1 && downloadUrl.isNotEmpty()) UpdateInfo(version, downloadUrl) else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // رفتار یکپارچه دکمه دانلود
    fun onDownloadButtonClick() {
        val ctx = getApplication<Application>()
        // A link typed by the user takes precedence; the polled link is used only when the field
        // is blank.
        val url = firmwareUrl.value.trim().ifEmpty { currentDownloadUrl }
        // With no link at all the click starts nothing: it tells the user to connect, fetches the
        // info in the background and, on success, asks for a second click, which then finds
        // currentDownloadUrl filled.
        if (url.isEmpty()) {
            Toast.makeText(ctx, "لطفا اینترنت خود را وصل کنید", Toast.LENGTH_SHORT).show()
            viewModelScope.launch {
                val infoUrl = "https://updates.example/firmware/file_list.txt"
                val info = fetchUpdateInfo(infoUrl)
                if (info != null) {
                    _latestVersion.value = info.version
                    currentDownloadUrl = info.downloadUrl
                    withContext(Dispatchers.Main) {
                        Toast.makeText(ctx, "ارتباط برقرار شد، دوباره کلیک کنید", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return
        }

        // The one button cycles the download: start (or restart after completion), pause while
        // running, resume while paused.
        when (downloadPhase.value) {
            DownloadPhase.IDLE, DownloadPhase.DOWNLOADED -> {
                DownloadService.startNew(getApplication(), url)
            }
            DownloadPhase.DOWNLOADING -> {
                DownloadService.pause(getApplication())
            }
            DownloadPhase.PAUSED -> {
                DownloadService.resume(getApplication())
            }
        }
    }

    fun loadStorageVolumes() = fetchSdCards()

    fun fetchSdCards() {
        val storageManager = ContextCompat.getSystemService(
            getApplication<Application>(), StorageManager::class.java
        ) ?: return
        // Only removable volumes that are currently mounted count as cards; internal storage and
        // unmounted cards are left out.
        val storageVolumes = storageManager.storageVolumes
            .filter { vol -> vol.isRemovable && vol.state == Environment.MEDIA_MOUNTED }
        val cards = mutableListOf<String>()
        storageMap.clear()

        // فقط برای اندروید زیر ۱۱
        val externalFilesDirs = getApplication<Application>().getExternalFilesDirs(null)

        storageVolumes.forEachIndexed { i, volume ->
            val description = volume.getDescription(getApplication()) ?: "کارت حافظه ${i + 1}"
            cards.add(description)

            val directory =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // اندروید ۱۱ و بالاتر
                    volume.directory
                } else {
                    // اندروید ۱۰ و پایین‌تر
                    // The card's root, taken from the app's own folder on this card (<root>/Android/data/...).
                    externalFilesDirs.firstOrNull { it != null && storageManager.getStorageVolume(it) == volume }
                        ?.let { File(it.path.substringBefore("/Android/")) }
                }

            // A null directory gives zero sizes, which formatSize renders as "0 B".
            val total = directory?.totalSpace ?: 0L
            val free = directory?.freeSpace ?: 0L
            val used = if (total > 0) total - free else 0L

            // داده نسخهٔ کارت (-- اگر خالی یا نامشخص)
            val versionText = storageHelper.readVersionMarker(directory) ?: "--"
            storageMap[description] = StorageDetails(
                name = description,
                total = formatSize(total),
                free = formatSize(free),
                used = formatSize(used),
                directory = directory,
                versionText = versionText
            )
        }
        _sdCardList.value = cards
        val current = _selectedCard.value
        // The previous selection survives a refresh only if that card is still present; otherwise
        // the first card, or nothing when the list is empty.
        val defaultSelected = if (current.isNotEmpty() && storageMap.containsKey(current)) {
            current
        } else {
            cards.firstOrNull() ?: ""
        }
        selectCard(defaultSelected)
    }

    fun selectCard(card: String) {
        _selectedCard.value = card
        _selectedCardDetails.value = storageMap[card]
    }

    fun onDeployButtonClick() {
        if (!canDeploy.value) return
        val file = downloadedFile.value ?: return
        val cardDetails = _selectedCardDetails.value ?: return
        val targetRoot = cardDetails.directory ?: return
        // Captured at click time so the marker matches the version known when the install began,
        // even if a poll updates it later.
        val versionToSave = _latestVersion.value  // نسخهٔ فایل دانلودشده

        // Runs on the IO dispatcher because wiping and unzipping touch the card's file system for
        // a long time.
        viewModelScope.launch(Dispatchers.IO) {
            _deployPhase.value = DeployPhase.DEPLOYING
            _deployProgress.value = 0f
            _deployStatus.value = ""

            // ==== Notification initial ====
            showDeployNotification(
                text = "در حال آماده‌سازی برای نصب...",
                progressPercent = 0,
                indeterminate = true
            )

            // آپدیت نوتیفیکیشن همراه با پیشرفت
            val notifJob = launch {
                // A child job that re-posts the notification on every progress or status change
                // until it is cancelled in finally.
                combine(_deployProgress, _deployStatus) { p, s -> p to s }
                    .collect { (p, s) ->
                        showDeployNotification(
                            text = if (s.isEmpty()) "در حال نصب..." else s,
                            progressPercent = (p * 100).toInt(),
                            indeterminate = false
                        )
                    }
            }

            try {
                // Each helper returns false to stop the install; the early return still runs
                // finally, leaving the helper's own status text in place.
                if (!storageHelper.wipeStorage(targetRoot, _deployProgress, _deployStatus)) return@launch
                // Reset so the extraction progress starts from zero instead of continuing from the
                // wipe's end value.
                _deployProgress.value = 0f
                if (!storageHelper.extractZipToStorage(file, targetRoot, _deployProgress, _deployStatus)) return@launch
                removeAndroidFolderWithRetry(targetRoot)
                if (versionToSave > 0) {
                    storageHelper.writeVersionMarker(targetRoot, versionToSave)
                }
                _deployStatus.value = "تمامی مراحل با موفقیت انجام شد!"
            } catch (e: Exception) {
                _deployStatus.value = "فرآیند با شکست مواجه شد: ${e.message}"
            } finally {
                // NonCancellable lets the cleanup finish even when the scope is being cancelled;
                // the collector is stopped before the notification is removed so a late update
                // cannot re-post it.
                withContext(NonCancellable) { notifJob.cancelAndJoin() }
                cancelDeployNotification()
                // Returning to IDLE is what re-enables canDeploy.
                _deployPhase.value = DeployPhase.IDLE
                // On the main thread, where the storage callbacks also refresh storageMap.
                withContext(Dispatchers.Main) { fetchSdCards() }
            }
        }
    }

    /**
     * Deletes the card's top-level Android folder, waits, and checks again, up to attempts times;
     * it returns as soon as the folder is gone or is not a directory, so at most three deletions
     * run with the defaults.
     */
    private suspend fun removeAndroidFolderWithRetry(targetDirectory: File, attempts: Int = 3, delayMs: Long = 400L) {
        repeat(attempts) {
            val androidDir = File(targetDirectory, "Android")
            if (androidDir.exists() && androidDir.isDirectory) {
                androidDir.deleteRecursively()
                delay(delayMs)  // صبر کوتاه
            } else return
        }
    }

    /**
     * Channels exist only from Android 8; creating one that already exists is skipped, so this is
     * safe to call before every notification.
     */
    private fun createDeployChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getApplication<Application>()
                .getSystemService(android.app.NotificationManager::class.java)
            if (mgr?.getNotificationChannel(DEPLOY_CHANNEL_ID) == null) {
                val ch = android.app.NotificationChannel(
                    DEPLOY_CHANNEL_ID,
                    "نصب فایل‌ها",
                    android.app.NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "نمایش وضعیت پاک‌سازی و نصب روی کارت حافظه"
                    setShowBadge(false)
                }
                mgr?.createNotificationChannel(ch)
            }
        }
    }

    /**
     * Every call posts under the same ID, so each update replaces the previous notification
     * instead of stacking; percentages are clamped, so 1.2 progress shows as 100.
     */
    private fun showDeployNotification(text: String, progressPercent: Int, indeterminate: Boolean) {
        val app = getApplication<Application>()
        createDeployChannelIfNeeded()

        // Tapping the notification opens the app's launcher activity; if the package has none, the
        // notification is posted without a tap action.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val pi = intent?.let {
            android.app.PendingIntent.getActivity(
                app, 0, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
        }

        val builder = androidx.core.app.NotificationCompat.Builder(app, DEPLOY_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("به‌روزرسانی XCar")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
            .setProgress(100, progressPercent.coerceIn(0, 100), indeterminate)

        if (pi != null) builder.setContentIntent(pi)

        val notif = builder.build()
        try {
            androidx.core.app.NotificationManagerCompat.from(app).notify(DEPLOY_NOTIFICATION_ID, notif)
        } catch (_: SecurityException) {
            // اگر POST_NOTIFICATIONS ندارد
        }
    }

    private fun cancelDeployNotification() {
        androidx.core.app.NotificationManagerCompat.from(getApplication())
            .cancel(DEPLOY_NOTIFICATION_ID)
    }



    /**
     * Picks the unit from the base-1024 logarithm: 1536 bytes gives log 1.06, truncated to 1, so
     * 1536 / 1024 = 1.5 and the result is "1.50 KB"; zero and negative sizes return "0 B" before
     * the logarithm is taken.
     */
    private fun formatSize(sizeInBytes: Long): String {
        if (sizeInBytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (Math.log10(sizeInBytes.toDouble()) / Math.log10(1024.0)).toInt()
        val size = sizeInBytes / Math.pow(1024.0, digitGroups.toDouble())
        return String.format(Locale.US, "%.2f %s", size, units[digitGroups])
    }
    companion object {
        // لینک پیش‌فرض دانلود
        const val DEFAULT_FIRMWARE_URL = ""

        private const val DEPLOY_CHANNEL_ID = "deploy_channel"
        /**
         * One fixed ID shared by show and cancel, so the install has a single notification slot.
         */
        private const val DEPLOY_NOTIFICATION_ID = 2001
    }
}
