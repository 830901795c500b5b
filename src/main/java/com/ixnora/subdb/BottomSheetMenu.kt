/*
 * Shows a bottom-sheet menu of actions for one VideoFile: search for subtitles, delete its
 * subtitles, delete the video and subtitles, or play the video. setVideoFile must be called before
 * the sheet starts, because onStart reads the lateinit activity and videoFile fields. The index is
 * passed back unchanged to the MainActivity callbacks. Labels and visibility of the delete entries
 * depend on how many subtitle files the VideoFile holds.
 */
package com.ixnora.subdb

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

class BottomSheetMenu : RoundedBottomSheetDialogFragment() {
    private lateinit var activity: MainActivity
    /**
     * -1 means setVideoFile has not supplied an index; onStart then shows a toast but still builds
     * the menu.
     */
    private var index = -1
    private lateinit var videoFile: VideoFile
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_menu, container, false)
    }

    fun setVideoFile(activity: MainActivity, videoFile: VideoFile, index: Int) {
        this.activity = activity
        this.videoFile = videoFile
        this.index = index
    }

    override fun onStart() {
        super.onStart()
        val v = view
        if (v == null) {
            Toast.makeText(context, getString(R.string.klarte_ikke_finne_meny), Toast.LENGTH_LONG)
                .show()
            return
        }

        // The hosting activity of the fragment, not the stored MainActivity
        if (index == -1)
            Toast.makeText(getActivity(), getString(R.string.fikk_ikke_indeks), Toast.LENGTH_LONG).show()
        val txtTitle = v.findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = videoFile.video.name
        val txtSoekTekster = v.findViewById<View>(R.id.txtSoekTekster)
        txtSoekTekster.setOnClickListener {
            dismiss()
            activity.search(videoFile, index)
        }

        val txtSlettTekstene = v.findViewById<TextView>(R.id.txtSlettTekstene)
        txtSlettTekstene.setOnClickListener {
            dismiss()
            activity.deleteAllSubs(videoFile, index)
        }
        // The plural label is used only for two or more files; for example, one subtitle file
        // gives slett_tekst.
        txtSlettTekstene.text = getString(
            if (videoFile.subs.size > 1)
                R.string.slett_alle_tekstene
            else
                R.string.slett_tekst
        )
        // Hidden when the subtitle list is empty, so this entry cannot be picked with nothing to
        // delete.
        txtSlettTekstene.visibility = if (videoFile.subs.isNotEmpty()) View.VISIBLE else View.GONE

        val txtSlettVideoOgTekstene = v.findViewById<TextView>(R.id.txtSlettVideoOgTekstene)
        // Unlike the other entries, this one does not dismiss the sheet here; the fragment itself
        // is handed to deleteVideoAndSubs.
        txtSlettVideoOgTekstene.setOnClickListener {
            activity.deleteVideoAndSubs(videoFile, index, this)
        }
        txtSlettVideoOgTekstene.text = getString(
            if (videoFile.subs.isNotEmpty())
                R.string.slett_video_og_tekster
            else
                R.string.slett_video
        )
        val txtSpillAvVideo = v.findViewById<TextView>(R.id.txtSpillAvVideo)
        txtSpillAvVideo.setOnClickListener {
            val data = Uri.parse(videoFile.video.absolutePath)
            val intent = Intent(Intent.ACTION_VIEW, data)
            intent.setDataAndType(data, "video/*")
            startActivity(intent)
        }
    }
}
