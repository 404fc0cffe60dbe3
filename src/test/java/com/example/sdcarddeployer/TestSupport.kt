/*
 * Provides shared helpers for the Robolectric tests: registering a folder as a removable mounted
 * volume, resetting the process-wide download state, waiting on background work, and building ZIP
 * archives. waitFor calls idleMain between polls, so work that IO jobs post back to the main
 * thread actually runs while the condition is checked.
 */
package com.example.sdcarddeployer

import android.content.Context
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

/** Registers [root] as a removable, mounted storage volume named [name]: the SD card's stand-in. */
fun registerSdCard(context: Context, root: File, name: String): StorageVolume {
    root.mkdirs()
    // name is passed twice to the builder, and the MEDIA_MOUNTED state marks the volume as
    // mounted.
    val volume = StorageVolumeBuilder(name, root, name, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
        .setIsRemovable(true)
        .build()
    // Adding the volume to the shadow StorageManager makes it visible to code that lists storage
    // volumes.
    shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
    return volume
}

/** DownloadRepository lives as long as the process, which here spans tests: start each from no download. */
fun startFromNoDownload() {
    // The calls after init each clear one piece of state: the pending download, the phase, the
    // status text and the firmware URL.
    DownloadRepository.init(RuntimeEnvironment.getApplication())
    DownloadRepository.clearPendingDownload()
    DownloadRepository.setPhase(DownloadPhase.IDLE)
    DownloadRepository.setStatus("")
    DownloadRepository.updateFirmwareUrl("")
}

/** Waits for work that runs on Dispatchers.IO, which neither Robolectric's looper nor Compose idles; runs what it posts to the main thread. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Polls every 10 ms for up to 20 seconds and drains the main looper between checks. On timeout
    // it fails with what in the message.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
        idleMain()
    }
}

/** Runs what is queued on the main thread, which Robolectric's paused looper holds until asked. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Writes a ZIP archive at [file]; an entry whose bytes are null is a directory. */
fun writeZip(file: File, vararg entries: Pair<String, ByteArray?>): File {
    java.util.zip.ZipOutputStream(file.outputStream()).use { zip ->
        for ((name, bytes) in entries) {
            zip.putNextEntry(java.util.zip.ZipEntry(name))
            bytes?.let { zip.write(it) }
            zip.closeEntry()
        }
    }
    return file
}
