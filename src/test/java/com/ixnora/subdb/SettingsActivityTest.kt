/*
 * A single end-to-end Robolectric test. MainActivity opens SettingsActivity from its menu, and the
 * test changes the folder, the file types and the languages there. It then returns and checks both
 * the rebuilt list and the subtitle that gets fetched. choose taps positions in the latest
 * AlertDialog and closes it, which works only because SettingsActivity saves each tick as it is
 * made.
 */
package com.ixnora.subdb

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import subtitleservices.SubtitleServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun choose(settings: SettingsActivity, button: Int, vararg positions: Int) {
        settings.findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking an item in a multi-choice list toggles that position and calls the dialog's
        // listener.
        positions.forEach { dialog.listView.performItemClick(null, it, 0) }
        dialog.dismiss()
    }

    @Test
    fun changedFoldersTypesAndLanguagesRebuildTheListAndSteerTheSearch() {
        // old holds a.mp4, and new holds c.mp4 and b.mkv. Only b.mkv is in the catalogue, with en
        // and no subtitles.
        val old = folder.newFolder("old").apply { File(this, "a.mp4").writeText("a") }
        val new = folder.newFolder("new").apply { File(this, "c.mp4").writeText("c") }
        val catalogue = folder.newFolder("catalogue")
        File(new, "b.mkv").apply { writeText("the video b") }.copyTo(File(catalogue, "b.mkv"))
        listOf("en", "no").forEach { File(catalogue, "b.$it.srt").writeText(it) }
        prefs.putBoolean("first.warning.is.shown", true)
        SubtitleServer(catalogue).use { server -> SubtitleServer(folder.newFolder("empty")).use { empty ->
            useServices(empty, rest = server, mediaFolder = old)
            val main = launchController()
            shadowOf(main.get()).clickMenuItem(R.id.actionSettings)
            // SettingsActivity is built from the Intent that MainActivity started. main is then
            // paused, as happens when another screen covers it.
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
            main.pause()
            settings.get().run {
                findViewById<CheckBox>(R.id.chkDefaultFolder).isChecked = false
                findViewById<EditText>(R.id.txtMediaFolders).setText(new.path)
                findViewById<CheckBox>(R.id.chkDefaultFiletypes).isChecked = false
                // Ticking only mkv removes c.mp4 from the list; a.mp4 drops out because old is no
                // longer the folder used.
                choose(this, R.id.btnFiletypes, SubDbUtil.VIDEO_TYPES.indexOf("mkv"))
                findViewById<CheckBox>(R.id.chkEnglishOnly).isChecked = false
                // Positions come from indexOfFirst because LANGUAGES is sorted. no is ticked
                // first, so it comes before en.
                choose(this, R.id.btnLanguages, SettingsActivity.LANGUAGES.indexOfFirst { it.code == "no" },
                    SettingsActivity.LANGUAGES.indexOfFirst { it.code == "en" })
            }
            // Pausing settings runs its onPause, which saves the folder text. main resumes only
            // after that, so after idle it shows the list built from the new settings.
            settings.pause().stop().destroy()
            main.resume()
            idle()
            assertEquals(listOf("b.mkv | Ingen tekster funnet. Klikk for å søke."), main.get().rowTexts())
            main.get().sheet(0).findViewById<View>(R.id.txtSoekTekster).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Norwegian tekst lastet ned" }
            // The file holds the text "no", which shows the first ticked language won.
            assertEquals("no", File(new, "b.srt").readText())
        } }
    }
}
