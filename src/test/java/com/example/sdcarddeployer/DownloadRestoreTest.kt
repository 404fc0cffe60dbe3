/*
 * Checks how DownloadRepository rebuilds its state from shared preferences when the app starts, in
 * three cases: a saved finished file, a saved partial download, and a saved path whose file is
 * gone. Each case writes the preferences, then restart() loads a fresh copy of the repository
 * object and runs its init, and read() takes a property from that copy. The copy comes from a
 * different class loader, so it can be reached only by reflection, not through the test's own
 * DownloadRepository type.
 */
package com.example.sdcarddeployer

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadRestoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("sdcard_deployer_prefs", Context.MODE_PRIVATE)

    /**
     * DownloadRepository loads once per process: each restart here loads the app's classes anew in
     * their own class loader, so its init runs as on a new start.
     */
    private fun restart(): Any {
        val classFile = DownloadRepository::class.java.name.replace('.', '/') + ".class"
        // The compiled-classes directory is found by taking the URL of DownloadRepository's class
        // file and removing its relative path from the end.
        val classesDir = URL(javaClass.classLoader!!.getResource(classFile)!!.toString().removeSuffix(classFile))
        val loader = object : URLClassLoader(arrayOf(classesDir), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                // Classes in the app's package are defined again in this loader, so their
                // singletons start fresh. Libraries and Android classes come from the parent and
                // stay shared.
                if (!name.startsWith("com.example.sdcarddeployer.")) super.loadClass(name, resolve)
                else findLoadedClass(name) ?: findClass(name)
            }
        }
        val repository = loader.loadClass(DownloadRepository::class.java.name).getField("INSTANCE").get(null)
        repository.javaClass.getMethod("init", Context::class.java).invoke(repository, app)
        return repository
    }

    /**
     * Calls the Kotlin getter for the property and unwraps a StateFlow to its current value, so
     * callers compare plain values.
     */
    private fun Any.read(property: String): Any? =
        javaClass.getMethod("get" + property.replaceFirstChar { it.uppercase() }).invoke(this)
            .let { if (it is StateFlow<*>) it.value else it }

    @Test
    fun restartRestoresDownloadedPausedOrIdle() {
        val finished = File(app.cacheDir, "firmware.zip").apply { writeBytes(ByteArray(5_000) { 1 }) }
        prefs.edit().putString("downloaded_file_path", finished.absolutePath).commit()
        restart().run {
            assertEquals("DOWNLOADED", read("downloadPhase").toString())
            assertEquals(finished, read("downloadedFile"))
            assertEquals("دانلود شد: firmware.zip", read("downloadStatus"))
        }

        val part = File(app.cacheDir, "next.zip.part").apply { writeBytes(ByteArray(1_500) { 2 }) }
        prefs.edit().clear()
            .putString("pending_temp_file_path", part.absolutePath)
            .putString("pending_download_url", "http://127.0.0.1:1/next.zip")
            .putLong("downloaded_bytes_so_far", 1_500L)
            .commit()
        restart().run {
            assertEquals("PAUSED", read("downloadPhase").toString())
            assertEquals("دانلود قطع شد - برای ازسرگیری روی «ادامه دانلود» بزنید", read("downloadStatus"))
            assertEquals(part, read("pendingTempFile"))
            assertEquals(1_500L, read("downloadedBytesSoFar"))
        }

        // A saved path whose file no longer exists must end IDLE with no file, and its preference
        // key must be removed.
        prefs.edit().clear().putString("downloaded_file_path", File(app.cacheDir, "gone.zip").absolutePath).commit()
        restart().run {
            assertEquals("IDLE", read("downloadPhase").toString())
            assertEquals(null, read("downloadedFile"))
        }
        assertFalse(prefs.contains("downloaded_file_path"))
    }
}
