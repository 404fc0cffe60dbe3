/*
 * Checks StorageViewModel.fetchUpdateInfo against a local HTTP server serving a file list. A list
 * with a Ver: line and a link gives UpdateInfo, while a list with no version line, or a server
 * that is already closed, gives null.
 */
package com.example.sdcarddeployer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val viewModel = StorageViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun fetchUpdateInfoReadsVersionAndLink() = LocalHttpServer().use { server ->
        server.serve("/file_list.txt", "Firmware list\nVer: 42\nhttps://files.example/fw/update.zip\n".toByteArray())

        val info = runBlocking { viewModel.fetchUpdateInfo(server.url("/file_list.txt")) }

        // The expected result takes 42 from the Ver: line and the link line as the URL, and the
        // heading line plays no part.
        assertEquals(UpdateInfo(42, "https://files.example/fw/update.zip"), info)
    }

    @Test
    fun fetchUpdateInfoGivesNullWithoutVersionLineOrServer() {
        // The URL is captured before use closes the server, so the later call reaches a port where
        // nothing is listening.
        val closedUrl = LocalHttpServer().use { server ->
            server.serve("/file_list.txt", "https://files.example/fw/update.zip\n".toByteArray())
            assertNull(runBlocking { viewModel.fetchUpdateInfo(server.url("/file_list.txt")) })
            server.url("/file_list.txt")
        }
        assertNull(runBlocking { viewModel.fetchUpdateInfo(closedUrl) })
    }
}
