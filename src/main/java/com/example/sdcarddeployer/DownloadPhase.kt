package com.example.sdcarddeployer

/**
 * Phases of the download feature.
 */
enum class DownloadPhase { IDLE, DOWNLOADING, PAUSED, DOWNLOADED }
