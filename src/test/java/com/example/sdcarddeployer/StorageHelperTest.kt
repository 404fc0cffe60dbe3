/*
 * Exercises StorageHelper against a temporary card folder under Robolectric, covering wiping, ZIP
 * extraction, single-file deployment, the Version.txt marker and volume listing. JUnit builds a
 * new instance for each test, so every test gets its own card folder and its own progress and
 * status flows. Each check looks at the returned Boolean, the files left on disk and the last
 * status text the helper wrote.
 */
package com.example.sdcarddeployer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val helper = StorageHelper(app)
    private val card = Files.createTempDirectory("card").toFile()
    /**
     * These are the flows the helper reports into, and the tests read only their final values.
     */
    private val progress = MutableStateFlow(0f)
    private val status = MutableStateFlow("")

    @Test
    fun wipeKeepsOnlyTheTopLevelAndroidFolder() {
        // Only a top-level directory named exactly Android may survive, and its contents must stay
        // untouched. A lowercase file named android, an Android folder nested under maps, and
        // loose files must all be removed.
        File(card, "Android/data/app.bin").apply { parentFile!!.mkdirs(); writeText("kept") }
        File(card, "android").writeText("a file, not the folder")
        File(card, "maps/Android/old.dat").apply { parentFile!!.mkdirs(); writeText("old") }
        File(card, "old.bin").writeText("old")

        assertTrue(runBlocking { helper.wipeStorage(card, progress, status) })

        // A single remaining name shows that the lowercase file and the whole maps tree are gone.
        assertEquals(listOf("Android"), card.list()!!.toList())
        assertEquals("kept", File(card, "Android/data/app.bin").readText())
        assertEquals("کارت حافظه با موفقیت پاک‌سازی شد.", status.value)
        // A successful wipe leaves progress at 1.
        assertEquals(1f, progress.value)
    }

    @Test
    fun extractRefusesUnsafeOrEmptyArchivesMissingSourceAndUnwritableTarget() {
        val tmp = Files.createTempDirectory("zips").toFile()
        fun extract(zip: File, target: File = card) = runBlocking { helper.extractZipToStorage(zip, target, progress, status) }

        // The first entry is a harmless directory and the second climbs out of the target with
        // ../. The whole extraction must fail and must leave no file beside the card.
        assertFalse(extract(writeZip(File(tmp, "slip.zip"), "readme.txt" to null, "../evil.txt" to "x".toByteArray())))
        assertEquals("خطا: مورد ناامن در بایگانی (../evil.txt).", status.value)
        assertFalse(File(card.parentFile, "evil.txt").exists())

        // With no entries, writeZip produces a valid archive that holds nothing.
        assertFalse(extract(writeZip(File(tmp, "empty.zip"))))
        assertEquals("خطا: بایگانی خالی است.", status.value)

        // missing.zip is never created, so the source file does not exist.
        assertFalse(extract(File(tmp, "missing.zip")))
        assertEquals("خطا: فایل دانلودشده یافت نشد.", status.value)

        // A card that is not there cannot be written; a read-only one can't be made for root.
        assertFalse(extract(writeZip(File(tmp, "ok.zip"), "a.txt" to "a".toByteArray()), File(card, "gone")))
        assertEquals("خطا: مقصد قابل نوشتن نیست.", status.value)
    }

    @Test
    fun deployFileToStorageCopiesOneFileOrReportsAMissingSource() {
        val source = File(Files.createTempDirectory("src").toFile(), "firmware.bin")
        // The 50,000 bytes cycle through 0..250, and 251 is prime, so a shifted or repeated chunk
        // is likely to change the copied bytes and fail the comparison.
        val bytes = ByteArray(50_000) { (it % 251).toByte() }
        source.writeBytes(bytes)

        assertTrue(runBlocking { helper.deployFileToStorage(source, card, progress, status) })
        assertArrayEquals(bytes, File(card, "firmware.bin").readBytes())
        assertEquals("نصب کامل شد", status.value)

        // none.bin was never written, so the source is missing.
        assertFalse(runBlocking { helper.deployFileToStorage(File(card, "none.bin"), card, progress, status) })
        assertEquals("خطا: فایل مبدا یافت نشد.", status.value)
    }

    @Test
    fun versionMarkerRoundTripsAndBlankOrMissingReadsNull() {
        assertTrue(helper.writeVersionMarker(card, 12))
        assertEquals("12", File(card, "Version.txt").readText())
        assertEquals("12", helper.readVersionMarker(card))

        // Content that is only whitespace must read as null, as must a missing folder or a null
        // card.
        File(card, "Version.txt").writeText("  \n")
        assertNull(helper.readVersionMarker(card))
        assertNull(helper.readVersionMarker(File(card, "gone")))
        assertNull(helper.readVersionMarker(null))
    }

    @Test
    fun availableVolumesAreTheMountedVolumesAppFolders() {
        // single() fails unless exactly one volume is returned. The path must end in this
        // package's folder under Android/data.
        val appFolder = helper.getAvailableVolumes().single()
        assertTrue(appFolder.path.endsWith("Android/data/com.example.sdcarddeployer"))
    }
}
