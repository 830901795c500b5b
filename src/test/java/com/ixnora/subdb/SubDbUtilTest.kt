/*
 * Checks both hashes against fixed values, once for a file larger than two chunks and once for a
 * file smaller than one. It also checks the null result for a missing file and how srtPath and
 * zipPath treat dots.
 */
package com.ixnora.subdb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The expected hashes were worked out apart from the app, from the services' descriptions. */
class SubDbUtilTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The bytes repeat every 251, which does not divide 65,536. So the head and tail of the
     * 200,000-byte file hold different bytes, and reading the wrong range would change both
     * hashes.
     */
    private fun file(size: Int) = folder.newFile().apply { writeBytes(ByteArray(size) { (it * 7 % 251).toByte() }) }

    @Test
    fun hashesReadTheFirstAndLast64KiB() {
        // The tail of this file starts at 134,464, so the bytes in the middle play no part in
        // either hash.
        val large = file(200_000)
        assertEquals("d4793f18137762bce83ba849b4c682b6", SubDbUtil.getHash(large.path))
        assertEquals("0723395a58707d86", SubDbUtil.computeHash(large))
        val small = file(1_000)
        assertEquals("a758134468e2475209a5e3a24ed67bd8", SubDbUtil.getHash(small.path))
        assertEquals("020f101b282939a6", SubDbUtil.computeHash(small))
        assertNull(SubDbUtil.getHash(File(folder.root, "missing.mp4").path))
    }

    @Test
    fun pathsReplaceOnlyTheFileExtension() {
        assertEquals("/media/my.films/a.b.srt", SubDbUtil.srtPath("/media/my.films/a.b.mkv"))
        assertEquals("/media/my.films/a.srt", SubDbUtil.srtPath("/media/my.films/a"))
        assertEquals("a.zip", SubDbUtil.zipPath("a.mp4"))
    }
}
