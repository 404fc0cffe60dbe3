package com.example.sdcarddeployer

import java.io.File

/** نتیجه دانلود */
sealed class DownloadResult {
    /** دانلود با موفقیت تکمیل شد. */
    data class Completed(val file: File) : DownloadResult()
    /** دانلود با خطا مواجه شد. */
    data class Failed(val message: String) : DownloadResult()
}
