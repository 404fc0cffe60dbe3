package com.example.sdcarddeployer

/** The latest release: the "Ver: N" number and the download link read from the update file. */
data class UpdateInfo(val version: Int, val downloadUrl: String)
