/*
 * Covers the SD-card half of StorageViewModel: listing cards and reading their details, choosing
 * each card's root on older Android, and deploying a downloaded archive. Cards are temporary
 * directories passed to registerSdCard. announceMounted tells StorageManager's listeners about a
 * newly mounted card, as the system would. The deploy test sets DownloadRepository state directly
 * instead of downloading.
 */
package com.example.sdcarddeployer

import android.app.Application
import android.app.NotificationManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SdCardDeployTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Matches a formatted size: digits, two decimals, a space and a unit, such as 12.34 MB.
     */
    private val size = Regex("""\d+\.\d\d (B|KB|MB|GB|TB)""")

    /** The system's part: tells the storage listeners registered with StorageManager that [root] was mounted. */
    private fun announceMounted(root: File) {
        val storageManager = app.getSystemService(StorageManager::class.java)
        // Each listener StorageManager keeps in mDelegates is told that the root's path changed
        // from unmounted to mounted.
        ReflectionHelpers.getField<List<Any>>(storageManager, "mDelegates").forEach { listener ->
            ReflectionHelpers.callInstanceMethod<Unit>(
                listener, "onStorageStateChanged",
                ClassParameter.from(String::class.java, root.path),
                ClassParameter.from(String::class.java, Environment.MEDIA_UNMOUNTED),
                ClassParameter.from(String::class.java, Environment.MEDIA_MOUNTED)
            )
        }
        idleMain()
    }

    @Test
    fun cardsAreListedSelectedAndRefreshedByTheStorageCallback() {
        // Version.txt holds 7 with a trailing newline, and the details must show just 7.
        val first = Files.createTempDirectory("cardA").toFile().apply { resolve("Version.txt").writeText("7\n") }
        registerSdCard(app, first, "Card A")
        val viewModel = StorageViewModel(app)

        assertEquals(listOf("Card A"), viewModel.sdCardList.value)
        assertEquals("Card A", viewModel.selectedCard.value)
        val details = viewModel.selectedCardDetails.value!!
        assertEquals(first, details.directory)
        assertEquals("7", details.versionText)
        listOf(details.total, details.free, details.used).forEach { assertTrue(it, size.matches(it)) }

        val later = Files.createTempDirectory("cardB").toFile()
        registerSdCard(app, later, "Card B")
        // No new view model is made: the second card must arrive through the mount callback alone,
        // listed after the first, with the selection unchanged.
        announceMounted(later)

        assertEquals(listOf("Card A", "Card B"), viewModel.sdCardList.value)
        assertEquals("Card A", viewModel.selectedCard.value)
        viewModel.selectCard("Card B")
        assertEquals("--", viewModel.selectedCardDetails.value!!.versionText)
    }

    @Test
    fun belowAndroid11EachCardIsTargetedAtItsOwnRoot() {
        val first = Files.createTempDirectory("cardA").toFile()
        val second = Files.createTempDirectory("cardB").toFile()
        registerSdCard(app, first, "Card A")
        registerSdCard(app, second, "Card B")
        // As on a device: the app has its own folder on each card, and each is removable storage.
        val ownFolders = listOf(first, second).map { File(it, "Android/data/${app.packageName}/files") }
        ownFolders.forEach { it.mkdirs(); ShadowEnvironment.setExternalStorageRemovable(it, true) }
        // A context that answers getExternalFilesDirs with the app folders on both cards and
        // passes everything else to the real application.
        val device = object : Application() {
            init { attachBaseContext(app) }
            override fun getExternalFilesDirs(type: String?) = ownFolders.toTypedArray()
        }
        val viewModel = StorageViewModel(device)
        // SDK_INT is set to Q only around fetchSdCards and restored in finally. The expected
        // directory is each card's root, four levels above its app folder.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            viewModel.fetchSdCards()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }

        assertEquals(first, viewModel.selectedCardDetails.value!!.directory)
        viewModel.selectCard("Card B")
        assertEquals(second, viewModel.selectedCardDetails.value!!.directory)
    }

    @Test
    fun deployWipesTheCardAndExtractsTheDownloadedArchive() {
        val card = Files.createTempDirectory("card").toFile()
        File(card, "old.bin").writeText("old")
        File(card, "oldDir/sub/old.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        // Old files, a nested folder and an Android/data file must all be gone afterwards; the
        // final listing holds only what came from the archive.
        File(card, "Android/data/x.bin").apply { parentFile!!.mkdirs(); writeText("system") }
        registerSdCard(app, card, "Card")
        startFromNoDownload()
        val viewModel = StorageViewModel(app)
        idleMain()
        // Nothing is downloaded yet, so deploying must be off.
        assertFalse(viewModel.canDeploy.value)

        // As the download job leaves it: the archive under its final name, the phase DOWNLOADED.
        val boot = ByteArray(20_000) { (it % 253).toByte() }
        // Everything in the archive sits under fw/, but the card must receive boot.bin and maps at
        // its root, so that one top folder is dropped on extraction.
        val archive = writeZip(
            File(app.cacheDir, "firmware.zip"),
            "fw/" to null, "fw/boot.bin" to boot, "fw/maps/city.dat" to "city".toByteArray()
        )
        // The file and the DOWNLOADED phase are both set, as the download job leaves them, after
        // which canDeploy must be true.
        DownloadRepository.markDownloaded(archive)
        DownloadRepository.setPhase(DownloadPhase.DOWNLOADED)
        idleMain()
        assertTrue(viewModel.canDeploy.value)

        viewModel.onDeployButtonClick()
        // While deploying, canDeploy must be false, so the button cannot start a second run.
        waitFor("the deploy to start") { viewModel.deployPhase.value == DeployPhase.DEPLOYING }
        idleMain()
        assertFalse(viewModel.canDeploy.value)
        waitFor("the deploy to end") { viewModel.deployPhase.value == DeployPhase.IDLE }

        assertEquals("تمامی مراحل با موفقیت انجام شد!", viewModel.deployStatus.value)
        assertEquals(setOf("boot.bin", "maps"), card.list()!!.toSet())
        assertArrayEquals(boot, File(card, "boot.bin").readBytes())
        assertEquals("city", File(card, "maps/city.dat").readText())
        // No progress notification may remain once the deploy ends.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
