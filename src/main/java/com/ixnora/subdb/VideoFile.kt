package com.ixnora.subdb

import android.graphics.Bitmap
import java.io.File

data class VideoFile(
    val video: File,
    val subs: MutableList<File>,
    var isSearhingSubDb: Boolean = true,
    var subDbResult: String,
    var isSearhingOpensubtitles: Boolean = true,
    var openSubtitleResult: String,
    var thumbnail: Bitmap? = null,
) {
    /**
     * True only while both searches run; finishing either one ends searching.
     */
    fun isSearhing() = isSearhingSubDb && isSearhingOpensubtitles
}
