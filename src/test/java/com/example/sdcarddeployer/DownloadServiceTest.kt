/*
 * Drives the real download path end to end: StorageViewModel's button starts DownloadService,
 * which fetches from a LocalHttpServer on loopback. Robolectric does not run started services on
 * its own. deliverStartedService does the system's job, handing each started intent to the live
 * service or to a newly built one. Tests then wait for the background download and check the file,
 * the phase and status, the saved preference and the notifications. Setting chunkDelayMs slows the
 * body so a pause can land midway.
 */
package com.example.sdcarddeployer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.sdcarddeployer.ui.theme.DownloadService
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = LocalHttpServer()
    /**
     * The content changes with position, so a chunk written twice or in the wrong place after a
     * resume fails the byte comparison.
     */
    private val firmware = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
    private val finalFile get() = File(app.cacheDir, "firmware.zip")
    private val partFile get() = File(app.cacheDir, "firmware.zip.part")
    private lateinit var viewModel: StorageViewModel
    private var running: ServiceController<DownloadService>? = null

    @Before
    fun setUp() {
        viewModel = StorageViewModel(app)
        startFromNoDownload()
        server.serve("/fw/firmware.zip", firmware)
        viewModel.updateFirmwareUrl(server.url("/fw/firmware.zip"))
    }

    @After
    fun tearDown() = server.close()

    /** The system's part: hands the intent that was started to the running service, or to a new one. */
    private fun deliverStartedService(): DownloadService {
        val intent = shadowOf(app).nextStartedService ?: throw AssertionError("no service was started")
        // A service that stopped itself is destroyed first, as the system would do, so the next
        // intent creates a new instance instead of reaching a stopped one.
        running?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); running = null }
        val controller = running?.withIntent(intent)
            ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { running = it }
        controller.startCommand(0, 1)
        return controller.get()
    }

    private fun clickAndRunToStop(): DownloadService {
        viewModel.onDownloadButtonClick()
        val service = deliverStartedService()
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
        return service
    }

    @Test
    fun downloadFromTheButtonArrivesUnderItsFinalName() {
        server.chunkDelayMs = 1
        viewModel.onDownloadButtonClick()
        val service = deliverStartedService()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The progress notification is checked while the service runs; once the service stops, the
        // list must be empty.
        waitFor("the progress notification") {
            notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "دانلود و نصب" }
        }
        waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }

        assertArrayEquals(firmware, finalFile.readBytes())
        assertTrue(!partFile.exists())
        assertEquals(DownloadPhase.DOWNLOADED, viewModel.downloadPhase.value)
        assertEquals("دانلود شد: firmware.zip", viewModel.downloadStatus.value)
        assertEquals(finalFile, viewModel.downloadedFile.value)
        // Gets the context the repository was initialised with, by reflection, so the check reads
        // the same preferences file the repository writes.
        val savedIn = DownloadRepository::class.java.getDeclaredField("appContext")
            .apply { isAccessible = true }.get(DownloadRepository) as Context
        assertEquals(
            finalFile.absolutePath,
            savedIn.getSharedPreferences("sdcard_deployer_prefs", Context.MODE_PRIVATE).getString("downloaded_file_path", null)
        )
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    private fun pauseMidway(): Long {
        // At 3 ms per 1,024-byte write, the 300,000-byte body takes about 293 writes. That leaves
        // time to click again after 40,000 bytes.
        server.chunkDelayMs = 3
        viewModel.onDownloadButtonClick()
        val service = deliverStartedService()
        waitFor("part of the file") { partFile.length() > 40_000 }
        assertEquals(DownloadPhase.DOWNLOADING, viewModel.downloadPhase.value)
        // A second click while DOWNLOADING pauses: it sends another intent, and the running
        // service then stops itself.
        viewModel.onDownloadButtonClick()
        deliverStartedService()
        waitFor("the paused service to stop") { shadowOf(service).isStoppedBySelf }
        // The delay is removed so the resumed run finishes quickly.
        server.chunkDelayMs = 0
        assertEquals(DownloadPhase.PAUSED, viewModel.downloadPhase.value)
        // The repository's byte count must equal the part file's length, because the resume's
        // Range offset is checked against it.
        assertEquals(partFile.length(), DownloadRepository.downloadedBytesSoFar)
        assertTrue(partFile.length() < firmware.size)
        return partFile.length()
    }

    /** The button while PAUSED: a Range request from [offset], ending with the served file. */
    private fun resumeToTheServedFile(offset: Long) {
        clickAndRunToStop()

        assertEquals("bytes=$offset-", server.rangeHeaders.last())
        assertEquals(DownloadPhase.DOWNLOADED, viewModel.downloadPhase.value)
        assertArrayEquals(firmware, finalFile.readBytes())
    }

    @Test
    fun pauseThenResumeFetchesTheTailWithARangeRequest() = resumeToTheServedFile(pauseMidway())

    @Test
    fun resumeAnsweredWith200StartsOver() {
        val offset = pauseMidway()
        // With ranges ignored, the server sends 200 and the whole body. The final file must still
        // equal the firmware, so the earlier part cannot have been kept in front of it.
        server.honourRange = false
        resumeToTheServedFile(offset)
    }

    @Test
    fun resumeRightAfterPauseDownloadsToTheEnd() {
        server.chunkDelayMs = 3
        viewModel.onDownloadButtonClick()
        deliverStartedService()
        waitFor("part of the file") { partFile.length() > 40_000 }
        viewModel.onDownloadButtonClick()
        deliverStartedService()
        // Resumed at once, before the paused run has stopped: the command reaches the same service.
        viewModel.onDownloadButtonClick()
        running!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        // The system's part: a service that stops itself is destroyed.
        waitFor("the service to stop") { shadowOf(running!!.get()).isStoppedBySelf }
        running!!.destroy()

        assertEquals(DownloadPhase.DOWNLOADED, viewModel.downloadPhase.value)
        assertArrayEquals(firmware, finalFile.readBytes())
    }

    @Test
    fun noAddressAndNoUpdateLinkAsksForTheInternet() {
        viewModel.updateFirmwareUrl("")
        // Both sources are emptied: the firmware address and currentDownloadUrl.
        viewModel.currentDownloadUrl = ""

        viewModel.onDownloadButtonClick()

        assertEquals("لطفا اینترنت خود را وصل کنید", ShadowToast.getTextOfLatestToast())
        // No service intent may be sent when there is nothing to fetch.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun failuresEndIdleWithTheirStatus() {
        server.serve("/fw/missing.zip", "not here".toByteArray(), status = 404)
        viewModel.updateFirmwareUrl(server.url("/fw/missing.zip"))
        clickAndRunToStop()
        assertEquals(DownloadPhase.IDLE, viewModel.downloadPhase.value)
        assertEquals("دانلود ناموفق: HTTP 404", viewModel.downloadStatus.value)

        // use closes the server before its URL is used, leaving an address where nothing listens.
        val closed = LocalHttpServer().use { it.url("/fw/firmware.zip") }
        viewModel.updateFirmwareUrl(closed)
        clickAndRunToStop()
        assertEquals(DownloadPhase.IDLE, viewModel.downloadPhase.value)
        assertTrue(viewModel.downloadStatus.value.startsWith("دانلود ناموفق: "))

        // A blank address goes straight to the service, which must stop at once and report the
        // missing address.
        DownloadService.startNew(app, " ")
        val service = deliverStartedService()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(DownloadPhase.IDLE, viewModel.downloadPhase.value)
        assertEquals("خطا: لطفا یک آدرس فریمور تنظیم کنید.", viewModel.downloadStatus.value)
    }
}
