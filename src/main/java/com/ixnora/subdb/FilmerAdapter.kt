/*
 * Binds a list of VideoFile entries into RecyclerView rows that show the file name, the subtitle
 * status and a thumbnail. Each bind first resets the recycled row, then picks one of three status
 * texts: searching, the list of subtitle paths, or nothing found. Thumbnails are created on a
 * background thread and stored on the VideoFile. The row is then refreshed through
 * notifyItemChanged, so the cached bitmap is loaded with Glide. Row clicks go to the single
 * listener given to setOnClickListener, if one is set.
 */
package com.ixnora.subdb

import android.content.Context
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.priridex.kdroidext.kex.runOnUiThread

class FilmerAdapter(private val itemList: List<VideoFile>, private val context: Context) :
    RecyclerView.Adapter<FilmerAdapter.ViewHolder>() {

    interface OnClickListener {
        fun onClick(file: VideoFile, index: Int)
    }

    /**
     * Only one listener is kept, and a later call replaces it; until one is set, row clicks do
     * nothing.
     */
    private var onClickListener: OnClickListener? = null
    fun setOnClickListener(onClickListener: OnClickListener) {
        this.onClickListener = onClickListener
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, listPosition: Int) {
        // Rows are recycled, so the previous item's thumbnail, texts and check icon must be
        // cleared before this item's data is shown.
        clearViews(holder)
        val videoFile = itemList[listPosition]
        holder.lblName.text = videoFile.video.name
        // isSearching() is true while either search is still running.
        when {
            videoFile.isSearching() -> holder.lblHasSub.text =
                context.getString(R.string.soeker_etter_tekster)
            videoFile.subs.isNotEmpty() -> {
                holder.lblName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_check_green_24dp, 0, 0, 0
                )
                // For example, /storage/emulated/0/Movies/a.srt and
                // /storage/emulated/0/Movies/b.srt are shown as "Movies/a.srt", a line with "-",
                // then "Movies/b.srt".
                holder.lblHasSub.text = videoFile.subs.joinToString("\n-\n").replace(
                    "/storage/emulated/0/",
                    ""
                )
            }
            else -> holder.lblHasSub.text = context.getString(R.string.ingen_tekster_funnet_klikk)
        }

        // The thumbnail is built off the main thread and cached on the VideoFile, so the rebind
        // takes the Glide branch; a file with no thumbnail is not bound again, or it would loop.
        if (videoFile.thumbnail == null)
            Thread {
                videoFile.thumbnail =
                    ThumbnailUtils.createVideoThumbnail(
                        videoFile.video.absolutePath,
                        MediaStore.Images.Thumbnails.MICRO_KIND
                    )

                // listPosition is the position captured when this bind ran.
                if (videoFile.thumbnail != null) runOnUiThread { notifyItemChanged(listPosition) }

            }.start()
        else
            try {
                Glide.with(holder.itemView.context)
                    .load(videoFile.thumbnail)
                    .into(holder.imgThumbnail)
            } catch (e: Exception) {
            }

        holder.itemView.setOnClickListener {
            // The row's current position: rows below a removed one are not bound again.
            onClickListener?.onClick(videoFile, holder.adapterPosition)
        }
    }

    private fun clearViews(holder: ViewHolder) {
        holder.imgThumbnail.setImageDrawable(null)
        holder.lblName.text = ""
        holder.lblHasSub.text = ""
        // The red cross is the default icon; onBindViewHolder swaps in the green check only when
        // subtitle files exist.
        holder.lblName.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_close_red_24dp, 0, 0, 0
        )
    }

    /**
     * Finds the three child views once per inflated row, so later binds reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgThumbnail: ImageView = itemView.findViewById(R.id.imgThumbnail)
        var lblName: TextView = itemView.findViewById(R.id.lblName)
        var lblHasSub: TextView = itemView.findViewById(R.id.lblHasSub)
    }
}
