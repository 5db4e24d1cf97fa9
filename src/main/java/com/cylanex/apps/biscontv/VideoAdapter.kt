/*
 * Shows a list of Video items in a RecyclerView, one inflated row per item, with its title, post
 * date and a Picasso-loaded logo. Each VideoViewHolder registers itself as the click handler for
 * its whole row and reports the Video it last bound to the listener passed to the constructor.
 * Item count and binding both read the data list directly.
 */
package com.cylanex.apps.biscontv

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.cylanex.apps.biscontv.models.Video

class VideoAdapter (
        var context: Context,
        var layout: Int,
        var data: List<Video>,
        listener: VideoClickListener
): RecyclerView.Adapter<VideoAdapter.VideoViewHolder>(){
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Filled from the constructor argument in init; onClick calls it with a safe call.
     */
    private var videoClickListener: VideoClickListener? = null

    interface VideoClickListener  {
        fun onVideoClick(video: Video)
    }

    init {
        this.videoClickListener = listener
    }

    inner class VideoViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) ,View.OnClickListener{

        /**
         * The row's own click goes to this holder, so the whole item area is clickable.
         */
        init {
            itemView.setOnClickListener(this)
        }

        private val videoTitle: TextView = itemView.findViewById(R.id.videoTitle)
        private val videoImage: ImageView = itemView.findViewById(R.id.videoImage)
        private val videoPostDate: TextView = itemView.findViewById(R.id.videoPostDate)

        /**
         * Replaced on every bindVideo, so a recycled row reports the item it currently shows.
         */
        private lateinit var video: Video

        fun bindVideo(video: Video){
            this.video = video


            videoTitle.text = video.title
            // The image address is the image_url string resource with video.logo appended. The
            // launcher icon is shown until the load finishes.
            Picasso.get().load(context.getString(R.string.image_url) + video.logo)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(videoImage)

            videoPostDate.text = video.created_at

        }

        override fun onClick(v: View?) {
            videoClickListener?.onVideoClick(video)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(layout,parent, false)
        return VideoViewHolder(view)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        // The position indexes data directly, which matches getItemCount returning data.size.
        holder.bindVideo(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
