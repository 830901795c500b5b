/*
 * Holds one video with its subtitle files, the state and results of two searches, and a lazily
 * made thumbnail; new entries count as searching.
 */
package com.ixnora.subdb

import android.graphics.Bitmap
import java.io.File

data class VideoFile(
    val video: File,
    val subs: MutableList<File>,
    var searchingSubDb: Boolean = true,
    var subDbResult: String,
    var searchingOpensubtitles: Boolean = true,
    var openSubtitleResult: String,
    var thumbnail: Bitmap? = null,
) {
    /**
     * True while either search still runs.
     */
    fun isSearching() = searchingSubDb || searchingOpensubtitles
}
