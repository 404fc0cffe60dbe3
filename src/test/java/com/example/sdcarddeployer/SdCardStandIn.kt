package com.example.sdcarddeployer

import android.content.Context
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

/** Registers [root] as a removable, mounted storage volume named [name]: the SD card's stand-in. */
fun registerSdCard(context: Context, root: File, name: String): StorageVolume {
    root.mkdirs()
    val volume = StorageVolumeBuilder(name, root, name, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
        .setIsRemovable(true)
        .build()
    shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
    return volume
}
