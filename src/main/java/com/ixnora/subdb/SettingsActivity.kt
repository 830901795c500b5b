/*
 * Shows three checkboxes, a folder text field and two pick-list dialogs, and writes each choice
 * through KPrefHelper into the default preferences. Every write made here also stores isDirty as
 * true, so whatever reads these keys can tell that they changed. Checkbox flips and dialog ticks
 * are saved as they happen. The folder text is saved only in onPause, and only when it differs
 * from the stored value. Each checkbox that has a companion button keeps that button disabled
 * while the box is checked.
 */
package com.ixnora.subdb

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.priridex.kdroidext.pref.KPrefHelper

import java.util.TreeMap

/**
 * Edits the preferences MainActivity reads; every change sets isDirty so that the list is rebuilt.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var sph: KPrefHelper
    private lateinit var txtMediaFolders: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sph = KPrefHelper(this)

        // pref_use_default_folder has no button, so the folder field stays editable whatever the
        // box's state.
        bindCheckBox(R.id.chkDefaultFolder, "pref_use_default_folder", null)
        bindCheckBox(R.id.chkDefaultFiletypes, "pref_use_default_filetypes", R.id.btnFiletypes)
        bindCheckBox(R.id.chkEnglishOnly, "pref_use_selected_langs", R.id.btnLanguages)

        txtMediaFolders = findViewById(R.id.txtMediaFolders)
        txtMediaFolders.setText(sph.getString("pref_media_folders"))

        findViewById<View>(R.id.btnFiletypes).setOnClickListener { chooseFiletypes() }
        findViewById<View>(R.id.btnLanguages).setOnClickListener { chooseLanguages() }
    }

    override fun onPause() {
        super.onPause()
        // The text is trimmed before the comparison, so adding only spaces does not count as a
        // change: stored "/a" and field "/a  " compare equal, and nothing is written.
        val folders = txtMediaFolders.text.toString().trim()
        if (folders != sph.getString("pref_media_folders")) {
            putString("pref_media_folders", folders)
        }
    }

    /**
     * Every string setting goes through here so that isDirty is raised with it. The flag is raised
     * even when the new value equals the stored one.
     */
    private fun putString(key: String, value: String) {
        sph.putString(key, value)
        sph.putBoolean("isDirty", true)
    }

    /**
     * Unset keys read as true, so on a first run each box starts checked and its button disabled.
     * The listener writes the boolean key and isDirty itself, because putString takes only
     * strings.
     */
    private fun bindCheckBox(id: Int, key: String, buttonId: Int?) {
        val button = buttonId?.let { findViewById<View>(it) }
        val checkBox = findViewById<CheckBox>(id)
        checkBox.isChecked = sph.getBoolean(key, true)
        button?.isEnabled = !checkBox.isChecked
        checkBox.setOnCheckedChangeListener { _, checked ->
            sph.putBoolean(key, checked)
            sph.putBoolean("isDirty", true)
            button?.isEnabled = !checked
        }
    }

    private fun chooseFiletypes() {
        val types = SubDbUtil.VIDEO_TYPES
        // A null result starts from an empty TreeMap, so every type shows unticked until one is
        // chosen.
        val chosen = Gson().fromJson<TreeMap<String, Boolean>?>(sph.getString("pref_filetypes")) ?: TreeMap()
        AlertDialog.Builder(this)
            .setTitle(R.string.velg_filtyper)
            .setMultiChoiceItems(types.toTypedArray(), BooleanArray(types.size) { chosen[types[it]] == true }) { _, which, checked ->
                chosen[types[which]] = checked
                // The whole map is written again on each tick, not when Ok is pressed; Ok only
                // closes the dialog. Being a TreeMap, its JSON keys come out sorted: ticking mkv
                // and then avi stores avi before mkv.
                putString("pref_filetypes", Gson().toJson(chosen))
            }
            .setPositiveButton("Ok", null)
            .show()
    }

    /** Languages are kept in the order they were checked: the first is the preferred one. */
    private fun chooseLanguages() {
        // Ticks are shown with contains and removed with remove, and both compare entries using
        // Locale's equals.
        val chosen = Gson().fromJson<MutableList<Locale>?>(sph.getString("pref_selected_langs")) ?: mutableListOf()
        AlertDialog.Builder(this)
            .setTitle(R.string.velg_spraak)
            .setMultiChoiceItems(LANGUAGES.map { it.language }.toTypedArray(), BooleanArray(LANGUAGES.size) { chosen.contains(LANGUAGES[it]) }) { _, which, checked ->
                if (checked) chosen.add(LANGUAGES[which]) else chosen.remove(LANGUAGES[which])
                // Ticking appends to the end, so unticking a language and ticking it again moves
                // it behind the others: with [no, en], unticking no and ticking it again stores
                // [en, no].
                putString("pref_selected_langs", Gson().toJson(chosen))
            }
            .setPositiveButton("Ok", null)
            .show()
    }

    /**
     * The dialog's item positions index this sorted list, so a language's position must be looked
     * up, for example with indexOfFirst, rather than counted from the literal order below.
     */
    companion object {
        /** The services' two-letter codes, in Locale's order. */
        val LANGUAGES = listOf(
            Locale("da", "Danish", "Dansk"),
            Locale("en", "English", "English"),
            Locale("fi", "Finnish", "Suomi"),
            Locale("fr", "French", "Français"),
            Locale("de", "German", "Deutsch"),
            Locale("no", "Norwegian", "Norsk"),
            Locale("pt", "Portuguese", "Português"),
            Locale("es", "Spanish", "Español"),
            Locale("sv", "Swedish", "Svenska")
        ).sorted()
    }
}
