/*
 * Launches MainActivity under Robolectric and drives MainScreen through the Compose test rule.
 * launch() calls startFromNoDownload, starts the activity and gets the activity's own
 * StorageViewModel from its ViewModelProvider. A test can then act on the UI and check view-model
 * state.
 */
package com.example.sdcarddeployer

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(): StorageViewModel {
        startFromNoDownload()
        lateinit var viewModel: StorageViewModel
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            viewModel = androidx.lifecycle.ViewModelProvider(activity)[StorageViewModel::class.java]
        }
        return viewModel
    }

    @Test
    fun opensWithDownloadAndSdCardParts() {
        registerSdCard(app, Files.createTempDirectory("card").toFile(), "کارت آزمایشی")
        launch()

        compose.onNodeWithText("دانلود").assertExists()
        compose.onNodeWithText("آدرس").assertExists()
        compose.onNodeWithText("کارت آزمایشی").assertExists()
        compose.onNodeWithText("نام: کارت آزمایشی").assertExists()
        // The card has no Version.txt, and nothing has been downloaded, so the deploy button
        // exists but is disabled.
        compose.onNodeWithText("نسخه: --").assertExists()
        compose.onNodeWithText("نصب روی کارت حافظه").assertIsNotEnabled()
    }

    @Test
    fun addressDialogConfirmSetsDismissKeepsBlankFallsBack() {
        val viewModel = launch()
        // Each round opens the dialog, replaces the field text, taps one action and checks that
        // the dialog has closed.
        fun enter(text: String, button: String) {
            compose.onNodeWithText("آدرس").performClick()
            compose.onNodeWithText("آدرس فریمور").assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement(text)
            compose.onNodeWithText(button).performClick()
            compose.onNodeWithText("آدرس فریمور").assertDoesNotExist()
        }

        // Confirm trims the surrounding spaces before storing the address.
        enter("  https://files.example/fw.zip ", "تایید")
        assertEquals("https://files.example/fw.zip", viewModel.firmwareUrl.value)
        // Dismiss throws the edit away, so the earlier address stays.
        enter("https://other.example/x.zip", "انصراف")
        assertEquals("https://files.example/fw.zip", viewModel.firmwareUrl.value)
        // A blank address falls back to the default instead of being stored empty.
        enter("   ", "تایید")
        assertEquals(StorageViewModel.DEFAULT_FIRMWARE_URL, viewModel.firmwareUrl.value)
    }
}
