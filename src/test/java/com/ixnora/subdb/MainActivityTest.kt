/*
 * Robolectric tests that drive MainActivity through its screen. They cover the list of found
 * videos, the sheet each row opens, deleting, playing, the first-launch dialog, the ad banner and
 * both subtitle services. Each test gets fresh folders: media holds the videos, and catalogue
 * holds copies with NAME.LANG.srt files for one SubtitleServer. A second server runs over an empty
 * folder. setUp writes the service URLs, the media folder and the first-warning flag before
 * anything is launched, and tearDown closes both servers. Rows and sheets are read through the
 * helpers in TestSupport.
 */
package com.ixnora.subdb

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import subtitleservices.SubtitleServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var media: File
    private lateinit var catalogue: File
    private lateinit var server: SubtitleServer
    private lateinit var empty: SubtitleServer

    @Before
    fun setUp() {
        media = folder.newFolder("media")
        catalogue = folder.newFolder("catalogue")
        server = SubtitleServer(catalogue)
        empty = SubtitleServer(folder.newFolder("empty"))
        // Every test except the first-launch one starts without the first-launch dialog; that test
        // sets the flag back to false.
        prefs.putBoolean("first.warning.is.shown", true)
        useServices(server, mediaFolder = media)
    }

    @After
    fun tearDown() {
        server.close()
        empty.close()
    }

    /** A video in the media folder; with languages, the same video in the catalogue with those subtitles. */
    private fun video(name: String, vararg languages: String, dir: File = media): File {
        // The bytes come from a Random seeded with the name's hashCode, so the same name gives the
        // same content on every run. At 150,000 bytes, more than two 64 KiB chunks, the head and
        // the tail do not overlap.
        val video = File(dir, name).apply { parentFile.mkdirs(); writeBytes(Random(name.hashCode()).nextBytes(150_000)) }
        // Only a video given languages is copied to the catalogue, so a video without them has no
        // entry there.
        if (languages.isNotEmpty()) video.copyTo(File(catalogue, name))
        // The subtitle name drops the video's extension: a.mp4 with "en" gives catalogue/a.en.srt.
        // Its last line is the code, so a test can tell which language arrived.
        languages.forEach { File(catalogue, name.substringBeforeLast('.') + ".$it.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\n$it\n") }
        return video
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.lblStatus).text.toString()

    @Test
    fun listsVideosSortedByNameInEveryFolder() {
        // A.MP4 must be found despite its upper-case extension, and c.avi despite its subfolder.
        // notes.txt is left out, which makes the count 3.
        video("b.mkv"); video("A.MP4"); video("c.avi", dir = File(media, "sub"))
        File(media, "notes.txt").writeText("no video")
        val activity = launch()
        assertEquals("SubFinder - 3 filmer", activity.title)
        assertEquals(listOf("A.MP4 | Ingen tekster funnet. Klikk for å søke.", "b.mkv | Ingen tekster funnet. Klikk for å søke.",
            "c.avi | Ingen tekster funnet. Klikk for å søke."), activity.rowTexts())
        // After a short wait the main looper must have nothing queued; a row that kept rebinding
        // would keep posting work.
        Thread.sleep(300)
        assertTrue("rows without a thumbnail are not bound again and again", shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun deniedPermissionOrNoFolderIsShownInTheStatus() {
        assertEquals("Kunne ikke lese filer", launch(granted = false).status())
        // With the default folder off and a folder that does not exist, the status changes to a
        // different message.
        prefs.putBoolean("pref_use_default_folder", false)
        prefs.putString("pref_media_folders", File(folder.root, "missing").path)
        assertEquals("Ingen mediamapper er valgt", launch().status())
    }

    @Test
    fun showsSubtitlesBesideTheVideoAndInTheAppFolder() {
        video("a.mp4"); video("b.mp4")
        // a has its subtitle beside it, while b's is only in the app's Downloads folder; each row
        // shows the path where its subtitle was found.
        File(media, "a.srt").writeText("a")
        val appFolder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        File(appFolder, "b.srt").writeText("b")
        val rows = launch().rowTexts()
        assertEquals("a.mp4 | " + File(media, "a.srt").path, rows[0])
        assertEquals("b.mp4 | " + File(appFolder, "b.srt").path, rows[1])
    }

    @Test
    fun sheetNamesTheVideoAndLabelsTheSubtitleEntries() {
        // a has a subtitle and b has none, so b's sheet hides the subtitle-delete entry and uses
        // the shorter video-delete text.
        video("a.mp4"); video("b.mp4")
        File(media, "a.srt").writeText("a")
        val activity = launch()
        val sheet = activity.sheet(0)
        assertEquals("a.mp4", sheet.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals("Slett teksten", sheet.findViewById<TextView>(R.id.txtSlettTekstene).text)
        assertEquals("Slett video og tekster", sheet.findViewById<TextView>(R.id.txtSlettVideoOgTekstene).text)
        val other = activity.sheet(1)
        assertEquals(View.GONE, other.findViewById<View>(R.id.txtSlettTekstene).visibility)
        assertEquals("Slett video", other.findViewById<TextView>(R.id.txtSlettVideoOgTekstene).text)
    }

    @Test
    fun hashServiceDownloadsTheSelectedLanguage() {
        // The catalogue has en and no, and the REST URL points at the empty server, so only the
        // hash service can supply a file. Its text then shows that en was the language fetched.
        video("a.mp4", "en", "no")
        useServices(server, rest = empty)
        val activity = launch()
        activity.sheet(0).findViewById<View>(R.id.txtSoekTekster).performClick()
        val srt = File(media, "a.srt")
        waitFor { srt.exists() }
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nen\n", srt.readText())
        waitFor { ShadowToast.getTextOfLatestToast() == "English tekst lastet ned" }
        assertEquals("a.mp4 | " + srt.path, activity.rowTexts()[0])
    }

    @Test
    fun hashServiceWithOtherLanguagesOrNothingSaysSo() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
        video("a.mp4", "de", "pt"); video("b.mp4")
        prefs.putString("pref_opensubtitles_url", "http://127.0.0.1:${silent.localPort}")
        val activity = launch()
        activity.sheet(0).findViewById<View>(R.id.txtSoekTekster).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // a.mp4 exists only in de and pt, so nothing is downloaded and the toast lists the codes
        // that were found.
        assertEquals("Ingen tekster på valgt språk. Finnes på: de,pt", ShadowToast.getTextOfLatestToast())
        // b.mp4 is not in the catalogue, so the hash service reports that nothing was found, while
        // b's row still waits on the REST URL that never answers.
        activity.sheet(1).findViewById<View>(R.id.txtSoekTekster).performClick()
        waitFor { activity.status() == "Fant ingen tekster" }
        assertFalse(File(media, "a.srt").exists())
        assertEquals("the other service has not answered", "b.mp4 | Søker etter tekster…", activity.rowTexts()[1])
    }

    @Test
    fun restServiceDownloadsAndUnzipsTheFirstSelectedLanguage() {
        // With the box off, the stored list [no, en] applies, so no is fetched first even though
        // de comes first in the catalogue.
        video("a.mp4", "de", "no", "en")
        prefs.putBoolean("pref_use_selected_langs", false)
        prefs.putString("pref_selected_langs", """[{"code":"no","language":"Norwegian","nativeName":"Norsk"},{"code":"en","language":"English","nativeName":"English"}]""")
        useServices(empty, rest = server)
        val activity = launch()
        activity.sheet(0).findViewById<View>(R.id.txtSoekTekster).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Norwegian tekst lastet ned" }
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nno\n", File(media, "a.srt").readText())
        // The zip received from the REST service is not left beside the video.
        assertFalse(File(media, "a.zip").exists())
    }

    @Test
    fun findMissingSearchesEveryVideoWithoutSubtitles() {
        video("a.mp4", "en"); video("b.mp4", "en"); video("c.mp4", "en")
        // b already has its own subtitle, so the bulk search must leave it alone: it still reads
        // "mine" while a and c are fetched.
        File(media, "b.srt").writeText("mine")
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.actionFindMissing)
        waitFor { File(media, "a.srt").exists() && File(media, "c.srt").exists() }
        assertEquals("mine", File(media, "b.srt").readText())
    }

    @Test
    fun deletesTheSubtitlesOfAVideo() {
        video("a.mp4")
        File(media, "a.srt").writeText("a")
        val activity = launch()
        activity.sheet(0).findViewById<View>(R.id.txtSlettTekstene).performClick()
        idle()
        assertFalse(File(media, "a.srt").exists())
        assertEquals("a.mp4 | Ingen tekster funnet. Klikk for å søke.", activity.rowTexts()[0])
    }

    /**
     * Opens the row's sheet, taps the video-delete entry and answers the confirmation dialog. The
     * first idle lets the dialog appear, and the second lets the chosen action finish.
     */
    private fun MainActivity.deleteVideo(index: Int, confirm: Boolean) {
        sheet(index).findViewById<View>(R.id.txtSlettVideoOgTekstene).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(if (confirm) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    @Test
    fun deletesVideoAndSubtitlesAfterConfirming() {
        // a is alone in a subfolder, so deleting it and its subtitle must also remove the emptied
        // folder.
        val a = video("a.mp4", dir = File(media, "only")); video("b.mp4")
        File(a.parentFile, "a.srt").writeText("a")
        val activity = launch()
        activity.deleteVideo(0, confirm = false)
        assertTrue(a.exists())
        activity.deleteVideo(0, confirm = true)
        assertFalse(a.exists() || a.parentFile.exists())
        assertEquals("SubFinder - 1 filmer", activity.title)
        assertEquals(listOf("b.mp4 | Ingen tekster funnet. Klikk for å søke."), activity.rowTexts())
    }

    @Test
    fun rowsBelowADeletedOneDeleteTheirOwnVideo() {
        // After row 0 goes, b moves to index 0 and c to index 1, so the second call deletes c.
        // Only b survives, which shows each row deletes the video at its current position.
        val (a, b, c) = listOf("a.mp4", "b.mp4", "c.mp4").map { video(it) }
        val activity = launch()
        activity.deleteVideo(0, confirm = true)
        activity.deleteVideo(1, confirm = true)
        assertEquals(listOf(false, true, false), listOf(a, b, c).map { it.exists() })
        assertEquals(listOf("b.mp4 | Ingen tekster funnet. Klikk for å søke."), activity.rowTexts())
    }

    @Test
    fun playsTheVideo() {
        val a = video("a.mp4")
        val activity = launch()
        activity.sheet(0).findViewById<View>(R.id.txtSpillAvVideo).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("video/*", intent.type)
        assertEquals(a.path, intent.data.toString())
    }

    @Test
    fun firstLaunchShowsTheInfoAndTheTooltipOnce() {
        prefs.putBoolean("first.warning.is.shown", false)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The neutral button opens a market link, and after the dialog a tooltip popup is showing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("market://details?id=com.cloudflare.onedotonedotonedotone", shadowOf(activity).nextStartedActivity.data.toString())
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        // Clearing the recorded dialog and dismissing the popup lets the second launch show that
        // the stored flag now suppresses the dialog.
        ShadowDialog.reset()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.dismiss()
        launch()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun adBannerIsHiddenForDevelopers() {
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.adView).visibility)
        // Each launch builds a new activity, so the second one sees isDeveloper and hides the
        // banner.
        prefs.putBoolean("isDeveloper", true)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.adView).visibility)
    }
}
