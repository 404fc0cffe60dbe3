/*
 * Launches MainActivity against a temporary folder registered as a card volume that already holds
 * a Version.txt of 3, then prints every text found in the screen's semantics tree.
 */
package com.example.sdcarddeployer

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: opens MainActivity under Robolectric, the Android host, with a
 * folder registered as a removable, mounted volume standing in for an SD card, and prints the
 * texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * The empty rule starts no activity itself, so ActivityScenario launches MainActivity and the
     * rule is used only to wait for idle and read the tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Collects texts depth-first: a node's own Text entries come first, then each child's in
     * order, and a node without Text adds nothing.
     */
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + children.flatMap { it.texts() }

    @Test
    fun showMainScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val card = Files.createTempDirectory("sdcard").toFile()
        card.resolve("Version.txt").writeText("3")
        registerSdCard(app, card, "SD card")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        println("==== MainActivity ====")
        // The unmerged tree keeps each text on its own node, so nested texts print one per line
        // instead of being joined under a parent.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach { println(it) }
    }
}
