/*
 * Hosts the single Compose screen and runs two permission prompts at start-up. onCreate sets
 * MainScreen as content with the activity-scoped StorageViewModel. On API 33 and above, when
 * notifications are not yet allowed, it asks for them first. That launcher's callback runs
 * whatever the answer is, and it chains into requestAllFilesAccess, so the two prompts never
 * overlap. Both launchers are fields because AndroidX result launchers must be registered before
 * the activity starts.
 */
package com.example.sdcarddeployer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.sdcarddeployer.ui.theme.MainScreen

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes this to the activity, so rotation keeps the same instance, and
     * MainScreen and the settings callback share it.
     */
    private val viewModel: StorageViewModel by viewModels()

    // Notifications show the download and deploy progress; all-files access is asked for next.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { requestAllFilesAccess() }

    // Back from the system's settings screen: the cards are read again.
    private val allFilesAccess =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.loadStorageVolumes() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                MainScreen(viewModel)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestAllFilesAccess()
        }
    }

    // Deploy wipes and writes a card's root, which needs all-files access from API 30 on.
    private fun requestAllFilesAccess() {
        // Below API 30, or once access is granted, nothing is launched and the callback that
        // reloads the cards does not run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            allFilesAccess.launch(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName"))
            )
        }
    }
}
