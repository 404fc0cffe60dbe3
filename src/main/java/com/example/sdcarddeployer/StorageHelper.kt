/*
 * Deletes, copies and unzips files on the external storage volumes that the app context reports,
 * running each long operation on Dispatchers.IO. The wipe, copy and extract calls all report to a
 * caller-supplied progress flow and status flow. Each one resets progress to 0 and publishes a new
 * fraction only when the rounded whole percentage grows. Each ends with 1 on success or 0 on
 * failure. The wipe counts items before deleting so that its per-item callback can compute a
 * fraction, while the copy and the extract stream bytes through an 8192-byte buffer and flush and
 * sync before reporting completion. A plain-text version marker in a volume's root can be written
 * and later read back.
 */
package com.example.sdcarddeployer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Handles interactions with external storage volumes (SD Cards) through direct file access.
 * Provides recursive deletion and file copying with chunked stream progress indicators.
 */
class StorageHelper(private val context: Context) {

    /**
     * Retrieves the app-specific directory on each mounted external storage volume.
     */
    fun getAvailableVolumes(): List<File> {
        // getExternalFilesDirs returns one slot per volume, with null for a volume that is not
        // currently available, so the filtered list can be shorter than the number of volumes.
        val volumes = context.getExternalFilesDirs(null)
        return volumes.filterNotNull()
    }

    /**
     * Wipes all files on the storage volume recursively (except protected paths like "Android").
     * @param targetDirectory The root directory of the target volume.
     * @param progressFlow Progress state to update (from 0.0 to 1.0).
     * @param statusFlow Current text status message describing what is being deleted.
     * @return true if wipe was successful, false otherwise.
     */
    suspend fun wipeStorage(
        targetDirectory: File,
        progressFlow: MutableStateFlow<Float>,
        statusFlow: MutableStateFlow<String>
    ): Boolean = withContext(Dispatchers.IO) {
        statusFlow.value = "در حال آماده‌سازی برای پاک‌سازی..."
        progressFlow.value = 0f

        // These checks return false before anything is deleted, leaving progress at 0.
        if (!targetDirectory.exists() || !targetDirectory.isDirectory) {
            statusFlow.value = "خطا: مسیر حافظه نامعتبر است."
            return@withContext false
        }
        if (!targetDirectory.canWrite()) {
            statusFlow.value = "خطا: حافظه فقط‌خواندنی است یا دسترسی رد شد."
            return@withContext false
        }

        try {
            // listFiles returns null when the directory cannot be read, which is treated as a
            // failure rather than as an empty volume.
            val rawChildren = targetDirectory.listFiles()
            if (rawChildren == null) {
                statusFlow.value = "خطا: امکان خواندن محتویات حافظه وجود ندارد."
                return@withContext false
            }

            // Skip the top-level "Android" folder.
            val children = rawChildren.filter {
                // Only a directory named Android directly under the target is kept, matched
                // case-insensitively. A plain file with that name is still deleted, and Android
                // folders deeper in the tree get no protection.
                !it.isDirectory || !it.name.equals("Android", ignoreCase = true)
            }

            if (children.isEmpty()) {
                progressFlow.value = 1f
                statusFlow.value = "کارت حافظه از قبل خالی است."
                return@withContext true
            }

            // Calculate total file count for progress calculation
            statusFlow.value = "در حال محاسبه موارد قابل حذف..."
            // Directories count as items too, because deleteRecursively fires its callback once
            // per file and once per directory. For example, a folder holding 3 files counts as 4.
            var totalItems = 0
            for (child in children) {
                totalItems += countItems(child)
            }

            if (totalItems == 0) {
                progressFlow.value = 1f
                statusFlow.value = "کارت حافظه از قبل خالی است."
                return@withContext true
            }

            statusFlow.value = "شروع حذف..."
            var deletedCount = 0
            var lastReportedPercent = 0
            var failureCount = 0

            for (child in children) {
                val deleted = deleteRecursively(child) {
                    deletedCount++
                    val progress = deletedCount.toFloat() / totalItems
                    // Example: with totalItems 400, the second deletion gives 0.005, which rounds
                    // to 1 percent and is published. This limits the flow to about 100 updates,
                    // whatever the item count.
                    val currentPercent = (progress * 100).roundToInt()
                    if (currentPercent > lastReportedPercent) {
                        lastReportedPercent = currentPercent
                        progressFlow.value = progress
                    }
                }
                // The count is per top-level child: a folder with several undeletable files still
                // adds only 1.
                if (!deleted) {
                    failureCount++
                }
            }

            progressFlow.value = 1f
            if (failureCount == 0) {
                statusFlow.value = "کارت حافظه با موفقیت پاک‌سازی شد."
            } else {
                statusFlow.value = "پاک‌سازی انجام شد ($failureCount مورد محافظت‌شده/قفل‌شده نادیده گرفته شد)."
            }
            // Partial failures still report success; false comes back only from the checks above
            // or from an exception.
            true
        } catch (e: Exception) {
            statusFlow.value = "حذف با شکست مواجه شد: ${e.message}"
            progressFlow.value = 0f
            false
        }
    }

    /**
     * The count is recursive and includes the item itself, so its result is at least 1. An
     * unreadable directory counts as 1, since listFiles yields null.
     */
    private fun countItems(fileOrDirectory: File): Int {
        var count = 1
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                count += countItems(child)
            }
        }
        return count
    }

    /**
     * The walk is post-order, with children removed first, because File.delete refuses a non-empty
     * directory. It continues after failures, and the result is false if this item or any
     * descendant could not be deleted.
     */
    private fun deleteRecursively(fileOrDirectory: File, onItemDeleted: () -> Unit): Boolean {
        var allDeleted = true
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { child ->
                if (!deleteRecursively(child, onItemDeleted)) {
                    allDeleted = false
                }
            }
        }
        val deletedSelf = fileOrDirectory.delete()
        // The callback fires after every delete attempt, failed or not, so progress tracks
        // attempts rather than successes.
        onItemDeleted()
        return deletedSelf && allDeleted
    }

    /**
     * Copies a source file to the destination directory with chunked stream progress tracking.
     * @param sourceFile Locally downloaded file.
     * @param destinationDirectory Directory of the physical SD card volume.
     * @param progressFlow Progress 0.0 to 1.0.
     * @param statusFlow Current file operation status string.
     */
    suspend fun deployFileToStorage(
        sourceFile: File,
        destinationDirectory: File,
        progressFlow: MutableStateFlow<Float>,
        statusFlow: MutableStateFlow<String>
    ): Boolean = withContext(Dispatchers.IO) {
        if (!sourceFile.exists()) {
            statusFlow.value = "خطا: فایل مبدا یافت نشد."
            return@withContext false
        }
        if (!destinationDirectory.exists() || !destinationDirectory.canWrite()) {
            statusFlow.value = "خطا: مقصد قابل نوشتن نیست."
            return@withContext false
        }

        // The copy keeps the source's name, and FileOutputStream overwrites any existing file of
        // that name.
        val destFile = File(destinationDirectory, sourceFile.name)
        try {
            statusFlow.value = "در حال آماده‌سازی برای نصب..."
            progressFlow.value = 0f

            // A zero-length source skips both the percentage updates and the size check below, but
            // it still succeeds.
            val totalBytes = sourceFile.length()
            var bytesCopied = 0L
            // Speed is measured over windows of at least one second
            var speedWindowBytes = 0L
            var speedWindowStart = System.currentTimeMillis()

            val buffer = ByteArray(8192)
            var lastReportedPercent = 0

            FileInputStream(sourceFile).use { fis ->
                FileOutputStream(destFile).use { fos ->
                    var bytesRead: Int
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                        bytesCopied += bytesRead
                        speedWindowBytes += bytesRead

                        // Only publish progress when the whole percentage grows
                        if (totalBytes > 0) {
                            // Example: for a 10,000,000-byte file, after 13 reads (106,496 bytes)
                            // the progress is about 0.0106, which rounds to 1 percent and is
                            // published.
                            val progress = bytesCopied.toFloat() / totalBytes
                            val currentPercent = (progress * 100).roundToInt()
                            if (currentPercent > lastReportedPercent) {
                                lastReportedPercent = currentPercent
                                progressFlow.value = progress
                            }
                        }

                        // Update speed indicator at roughly 1-second windows
                        val now = System.currentTimeMillis()
                        val elapsed = now - speedWindowStart
                        if (elapsed >= 1000) {
                            // Multiplying before dividing keeps integer precision. Example:
                            // 3,000,000 bytes in 1,500 ms gives 2,000,000 B/s, which formatSpeed
                            // shows as "1.91 MB/s".
                            val speedBytesPerSec = (speedWindowBytes * 1000L) / elapsed
                            statusFlow.value = "در حال نصب... ${formatSpeed(speedBytesPerSec)}"
                            speedWindowBytes = 0L
                            speedWindowStart = now
                        }
                    }
                    // Flush and fsync to commit data to the storage before marking complete
                    fos.flush()
                    try {
                        // The sync pushes the data to the device. If it fails, the copy is not
                        // failed; only a warning status is shown.
                        fos.fd.sync()
                    } catch (e: Exception) {
                        statusFlow.value = "هشدار: همگام‌سازی اجباری با حافظه ممکن نشد (${e.message})"
                    }
                }
            }

            // Verify the copied size matches the source
            if (totalBytes > 0 && destFile.length() != totalBytes) {
                statusFlow.value = "خطا: حجم فایل کپی‌شده مطابقت ندارد، نصب ناقص است."
                destFile.delete()
                progressFlow.value = 0f
                return@withContext false
            }

            progressFlow.value = 1f
            statusFlow.value = "نصب کامل شد"
            true
        } catch (e: Exception) {
            progressFlow.value = 0f
            statusFlow.value = "نصب با شکست مواجه شد: ${e.message}"
            // Whatever file sits at the destination path is deleted, including a partly written
            // copy.
            if (destFile.exists()) {
                destFile.delete()
            }
            false
        }
    }

    /**
     * Extracts a ZIP archive directly (streamed, no temp file) into the destination directory.
     */
    suspend fun extractZipToStorage(
        zipFile: File,
        destinationDirectory: File,
        progressFlow: MutableStateFlow<Float>,
        statusFlow: MutableStateFlow<String>
    ): Boolean = withContext(Dispatchers.IO) {
        if (!zipFile.exists()) {
            statusFlow.value = "خطا: فایل دانلودشده یافت نشد."
            return@withContext false
        }
        if (!destinationDirectory.exists() || !destinationDirectory.canWrite()) {
            statusFlow.value = "خطا: مقصد قابل نوشتن نیست."
            return@withContext false
        }

        statusFlow.value = "در حال آماده‌سازی برای استخراج..."
        progressFlow.value = 0f

        try {
            ZipFile(zipFile).use { zip ->
                val entries = zip.entries().asSequence().toList()
                if (entries.isEmpty()) {
                    statusFlow.value = "خطا: بایگانی خالی است."
                    return@withContext false
                }

                // Flatten a single top-level folder if every entry shares it
                val topLevels = entries.map { it.name.substringBefore('/') }.toSet()
                val singleTopFolder: String? = topLevels.firstOrNull()?.takeIf {
                    topLevels.size == 1 && entries.any { e ->
                        e.name.startsWith("$it/")
                    }
                }

                // ZipEntry.size is -1 when the size is unknown, and such entries add 0. The floor
                // of 1 prevents division by zero, and coerceIn below caps progress when more bytes
                // arrive than were counted.
                val totalUncompressed = entries.sumOf { if (it.size > 0) it.size else 0L }.coerceAtLeast(1L)
                var processedBytes = 0L
                var lastReportedPercent = 0

                // The trailing separator stops a sibling such as "/sd/dest2" from passing as being
                // inside "/sd/dest".
                val canonicalBase = destinationDirectory.canonicalPath + File.separator
                val buffer = ByteArray(8192)

                for (entry in entries) {
                    val relativeName = if (singleTopFolder != null &&
                        entry.name.startsWith("$singleTopFolder/")
                    ) {
                        entry.name.removePrefix("$singleTopFolder/")
                    } else {
                        entry.name
                    }
                    // After flattening, the folder's own entry, such as "game/", becomes empty and
                    // is skipped.
                    if (relativeName.isEmpty()) continue

                    val outAbsolute = File(destinationDirectory, relativeName)
                    // Prevent zip-slip: output must stay inside the destination directory
                    if (!outAbsolute.canonicalPath.startsWith(canonicalBase)) {
                        statusFlow.value = "خطا: مورد ناامن در بایگانی (${entry.name})."
                        return@withContext false
                    }

                    if (entry.isDirectory) {
                        outAbsolute.mkdirs()
                        continue
                    }

                    // The parent folders are created here because an archive may list a file
                    // without a separate entry for its folder.
                    outAbsolute.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outAbsolute).use { output ->
                            var len: Int
                            while (input.read(buffer).also { len = it } != -1) {
                                output.write(buffer, 0, len)
                                processedBytes += len
                                // Only publish progress when the whole percentage grows
                                val progress = (processedBytes.toFloat() / totalUncompressed).coerceIn(0f, 1f)
                                val currentPercent = (progress * 100).roundToInt()
                                if (currentPercent > lastReportedPercent) {
                                    lastReportedPercent = currentPercent
                                    progressFlow.value = progress
                                }
                            }
                            output.flush()
                            try {
                                // A failed sync is ignored per file, so the extraction still
                                // counts as successful.
                                output.fd.sync()
                            } catch (e: Exception) {
                                // Sync failures are ignored
                            }
                        }
                    }
                    // The status names each file after it is fully written.
                    statusFlow.value = "در حال استخراج... $relativeName"
                }

                progressFlow.value = 1f
                statusFlow.value = "استخراج کامل شد."
                // Returning from inside use still closes the ZipFile.
                return@withContext true
            }
        } catch (e: Exception) {
            statusFlow.value = "استخراج با شکست مواجه شد: ${e.message}"
            progressFlow.value = 0f
            return@withContext false
        }
    }

    /**
     * Writes a Version.txt file into the target storage volume's root directory
     * to track the downloaded version.
     */
    fun writeVersionMarker(targetDirectory: File, version: Int): Boolean {
        // The file holds the decimal text of the version with no newline, replacing any earlier
        // content; for example, 12 is written as the two bytes "12".
        return try {
            val versionFile = File(targetDirectory, "Version.txt")
            FileOutputStream(versionFile).use { fos ->
                val bytes = version.toString().toByteArray(Charsets.UTF_8)
                fos.write(bytes)
                fos.flush()
                try {
                    fos.fd.sync()
                } catch (e: Exception) {
                    // A failed sync only logs a warning, and the write still returns true.
                    Log.w("SD_Deployer", "Sync failed for Version.txt: ${e.message}")
                }
            }
            true
        } catch (e: Exception) {
            Log.e("SD_Deployer", "Failed to write version file: ${e.message}", e)
            false
        }
    }

    /**
     * Reads the existing Version.txt from a volume's root directory.
     */
    fun readVersionMarker(targetDirectory: File?): String? {
        if (targetDirectory == null) return null
        val versionFile = File(targetDirectory, "Version.txt")
        if (!versionFile.exists()) return null
        return try {
            // The text is returned as it was read, not parsed as a number. A blank file or a read
            // error gives null, the same as a missing file.
            versionFile.readText().trim().takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Formats bytes/second into a friendly KB/s or MB/s string.
     */
    private fun formatSpeed(bytesPerSecond: Long): String = when {
        // 1,048,576 is 1024 × 1024. String.format uses the default locale, so the decimal
        // separator can differ between devices, and rates under 1024 are shown as raw bytes.
        bytesPerSecond >= 1_048_576L -> String.format("%.2f MB/s", bytesPerSecond / 1_048_576f)
        bytesPerSecond >= 1024L -> String.format("%.1f KB/s", bytesPerSecond / 1024f)
        else -> "$bytesPerSecond B/s"
    }
}
