package com.example.sdcarddeployer

import java.io.File

/** One SD card as the screen shows it and deploy targets it; sizes are already formatted. */
data class StorageDetails(
    val name: String,
    val total: String,
    val free: String,
    val used: String,
    /** Root of the volume, or null when it cannot be reached. */
    val directory: File?,
    /** Contents of the card's Version.txt, or "--" without one. */
    val versionText: String
)
