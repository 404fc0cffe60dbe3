/*
 * Draws the app's one scrolling screen from StorageViewModel state: a banner image, the download
 * controls, a divider, then the SD-card list and the deploy controls. Each section reads the view
 * model's StateFlows with collectAsState, so a new value recomposes only the parts that read it.
 * Every user action goes straight back to a view-model method, and no shared state is changed
 * here. The only local state is whether the address dialog is open and the text being edited in
 * it.
 */
package com.example.sdcarddeployer.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.sdcarddeployer.DownloadPhase
import com.example.sdcarddeployer.R
import com.example.sdcarddeployer.StorageViewModel

/**
 * The app's only screen: the download part above, the SD-card part below.
 */
@Composable
fun MainScreen(viewModel: StorageViewModel) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // verticalScroll comes before padding, so the 16 dp padding sits inside the scrolling area
        // and scrolls with the content.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.xcar),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
            )
            DownloadSection(viewModel)
            HorizontalDivider()
            SdCardSection(viewModel)
        }
    }
}

@Composable
private fun DownloadSection(viewModel: StorageViewModel) {
    // The button label depends only on the phase; one click handler covers start, pause, resume
    // and download again, and the view model decides what each click does.
    val phase by viewModel.downloadPhase.collectAsState()
    val progress by viewModel.downloadProgress.collectAsState()
    val status by viewModel.downloadStatus.collectAsState()
    val sizeText by viewModel.downloadSizeText.collectAsState()
    val latestVersion by viewModel.latestVersion.collectAsState()
    val firmwareUrl by viewModel.firmwareUrl.collectAsState()
    // Kept with remember rather than in the view model, so it resets when this section leaves the
    // composition.
    var showAddressDialog by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = viewModel::onDownloadButtonClick, modifier = Modifier.weight(1f)) {
            Text(
                when (phase) {
                    DownloadPhase.IDLE -> "دانلود"
                    DownloadPhase.DOWNLOADING -> "توقف دانلود"
                    DownloadPhase.PAUSED -> "ادامه دانلود"
                    DownloadPhase.DOWNLOADED -> "دانلود مجدد"
                }
            )
        }
        OutlinedButton(
            onClick = { showAddressDialog = true },
            content = MainScreenTexts.addressButtonContent
        )
    }
    // The progress is passed as a lambda, so the bar reads it at draw time; the value is expected
    // between 0 and 1.
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    if (status.isNotEmpty()) Text(status)
    if (sizeText.isNotEmpty()) Text(sizeText)
    // A latest version of 0 or less counts as unknown and is hidden.
    if (latestVersion > 0) Text("آخرین نسخه: $latestVersion")

    if (showAddressDialog) {
        // Because this remember sits inside the if, the field is filled again from the saved URL
        // each time the dialog opens. Edits stay local until confirm, so dismissing leaves
        // firmwareUrl unchanged.
        var address by remember { mutableStateOf(firmwareUrl) }
        AlertDialog(
            onDismissRequest = { showAddressDialog = false },
            title = MainScreenTexts.firmwareAddressTitle,
            text = {
                OutlinedTextField(value = address, onValueChange = { address = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateFirmwareUrl(address)
                        showAddressDialog = false
                    },
                    content = MainScreenTexts.confirmButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showAddressDialog = false },
                    content = MainScreenTexts.dismissButtonContent
                )
            }
        )
    }
}

@Composable
private fun SdCardSection(viewModel: StorageViewModel) {
    val cards by viewModel.sdCardList.collectAsState()
    val selected by viewModel.selectedCard.collectAsState()
    val details by viewModel.selectedCardDetails.collectAsState()
    val canDeploy by viewModel.canDeploy.collectAsState()
    val deployProgress by viewModel.deployProgress.collectAsState()
    val deployStatus by viewModel.deployStatus.collectAsState()

    Text("کارت حافظه", style = MaterialTheme.typography.titleMedium)
    if (cards.isEmpty()) Text("کارت حافظه‌ای یافت نشد")
    // Each row compares its card name with the selected name, so the radio state follows the view
    // model. The RadioButton's onClick is null because the whole row is selectable, which makes
    // the row the only touch target.
    cards.forEach { card ->
        Row(
            modifier = Modifier.fillMaxWidth().selectable(selected = card == selected, onClick = { viewModel.selectCard(card) }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = card == selected, onClick = null)
            Text(card)
        }
    }
    // The five detail lines appear only while the view model has details for the selection; null
    // hides them all.
    details?.let { card ->
        Text("نام: ${card.name}")
        Text("حجم کل: ${card.total}")
        Text("فضای آزاد: ${card.free}")
        Text("فضای استفاده‌شده: ${card.used}")
        Text("نسخه: ${card.versionText}")
    }
    // Whether deploying is allowed comes only from canDeploy; the screen has no rule of its own.
    Button(onClick = viewModel::onDeployButtonClick, enabled = canDeploy, modifier = Modifier.fillMaxWidth()) {
        Text("نصب روی کارت حافظه")
    }
    LinearProgressIndicator(progress = { deployProgress }, modifier = Modifier.fillMaxWidth())
    if (deployStatus.isNotEmpty()) Text(deployStatus)
}
