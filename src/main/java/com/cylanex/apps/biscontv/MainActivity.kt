/*
 * Plays a live HLS stream in a PlayerView and, below it, a three-column grid of at most nine
 * videos fetched from the panel API. onCreate builds the player through initializeAdaptivePlayer,
 * sets up the grid and starts the asynchronous video request. The player is released in onPause or
 * onStop depending on API level, and onResume rebuilds it when its state is idle.
 * PlayerEventListener shows the loading dots while buffering and raises an alert dialog on
 * playback errors. Tapping a grid item opens the YouTube standalone player, and the two buttons
 * open other activities.
 */
package com.cylanex.apps.biscontv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.eyalbira.loadingdots.LoadingDots
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.cylanex.apps.biscontv.interfaces.PanelService
import com.cylanex.apps.biscontv.models.Video
import com.cylanex.apps.biscontv.models.VideosResponse
import com.cylanex.apps.biscontv.utils.DeveloperKey
import com.cylanex.apps.biscontv.utils.GridSpacingItemDecoration

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    lateinit var context: Context
    private lateinit var simpleExoPlayerView: PlayerView
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var player: SimpleExoPlayer
    private lateinit var hlsUrl: String
    private lateinit var loading: LoadingDots
    private var playing: Boolean = true
    /**
     * Passed to playWhenReady each time a player is built; releasePlayer writes the player's
     * playWhenReady back here so the rebuild in onResume follows it.
     */
    private var shouldAutoPlay = false
    /**
     * Read only by initializeAdaptivePlayer to decide whether the PlayerView shows its built-in
     * controls.
     */
    private var use_controllers = false
    private lateinit var playPauseButton: ImageButton
    private lateinit var fullscreenBtn: ImageButton
    private lateinit var previewArea: RelativeLayout
    private lateinit var viewMoreBtn: Button
    lateinit var recyclerView: RecyclerView
    lateinit var videoAdapter: VideoAdapter
    /**
     * Holds every video from the last successful response, while the grid adapter receives only
     * the first nine.
     */
    var allVideos: List<Video> = ArrayList()
    private var et_search_visibility = false
    private var etSearch: EditText?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        context = this@MainActivity

        // Kept in a field because onResume passes the same URL again when it rebuilds a released
        // player.
        hlsUrl = "http://media.example:1935/channel/channel/playlist.m3u8"

        this.previewArea = findViewById(R.id.previewArea)
        this.viewMoreBtn = findViewById(R.id.viewMoreBtn)
        this.loading = findViewById(R.id.loading)
        this.simpleExoPlayerView = findViewById(R.id.playerView)
        this.recyclerView = findViewById(R.id.recyclerView)

        this.playPauseButton = findViewById(R.id.fab)
        this.fullscreenBtn = findViewById(R.id.fullscreen)

        // Set before the first build so the initial prepare starts playback as soon as enough is
        // buffered.
        this.shouldAutoPlay = true

        // Must run after the views are found, because the player is attached to
        // simpleExoPlayerView and its listener toggles the loading dots.
        this.initializeAdaptivePlayer(hlsUrl)

        // Recycler view styles
        mLayoutManager = GridLayoutManager(context, 3)


        // Receives the same column count as the GridLayoutManager and a 10 dp gap converted to
        // pixels by dpToPx.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(3, dpToPx(10), true))
        recyclerView.itemAnimator = DefaultItemAnimator()

        recyclerView.layoutManager = mLayoutManager
        // Returns at once; the adapter is set later in the callback, so the grid stays empty until
        // a response arrives.
        listVideos()

        this.playPauseButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Resumes whichever player the view currently holds by setting playWhenReady; it
                // does not rebuild a released player.
                simpleExoPlayerView.player.playWhenReady = true
            }
        })

        this.viewMoreBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                startActivity(Intent(this@MainActivity, VideoOnDemand::class.java))
            }
        })

        this.fullscreenBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                startActivity(Intent(this@MainActivity, PlayerActivity::class.java))
            }
        })
    }

    private fun initializeAdaptivePlayer(streamUrl: String) {
        // Create a default TrackSelector
        val bandwidthMeter = DefaultBandwidthMeter()


        // The same bandwidth meter feeds the data source and the player's adaptive track
        // selection, so measured throughput drives which HLS variant is chosen.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // The user agent sent with each stream request is built from the app name resource.
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter)

        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // The builder receives the same track selector and bandwidth meter created above, tying
        // adaptive selection to measured throughput.
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()


        val videoSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamUrl))

        simpleExoPlayerView.player = player

        // Sets both the controller flag and its current visibility so the view matches
        // use_controllers right away.
        if (use_controllers) {
            simpleExoPlayerView.useController = true
            simpleExoPlayerView.showController()
        } else {
            simpleExoPlayerView.useController = false
            simpleExoPlayerView.hideController()
        }

        // Each rebuilt player gets its own new listener, so state and error callbacks keep working
        // after a release.
        player.addListener(PlayerEventListener())
        // playWhenReady is set before prepare, so with shouldAutoPlay true playback begins once
        // the first segments are buffered.
        player.playWhenReady = shouldAutoPlay
        player.prepare(videoSource)

    }

    override fun onResume() {
        super.onResume()

        // Shown on every resume and hidden again by PlayerEventListener on the next state change
        // that is not buffering.
        this.loading.visibility = View.VISIBLE
        // A player that is still live is kept here, as is the one onCreate built on the first
        // resume. One that was stopped and released (its state is idle) is rebuilt: on API levels
        // above 23 by onStop, on 23 and below by onPause.
        if (player.playbackState != Player.STATE_IDLE) {
            return
        }
        initializeAdaptivePlayer(hlsUrl)
    }

    override fun onPause() {
        super.onPause()

        Log.d("PlayerActivity", "onPause()")
        // On API levels above 23 an activity can stay visible while paused, so there the release
        // is delayed to onStop instead.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()

        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    private fun releasePlayer() {
        // Any exception from stopping or releasing is logged and swallowed, so lifecycle callbacks
        // never fail because of the player.
        try {
            player.stop()
            player.release()
            shouldAutoPlay = player.playWhenReady
        } catch (e: Exception) {
            Log.d("PlayerActivity","releasePlayer()", e)
        }
    }

    // Internal helpers
    inner class PlayerEventListener: Player.Listener {
        /**
         * Buffering shows the loading dots; ready, ended and idle all hide them.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)

            if (playbackState == Player.STATE_BUFFERING) {
                loading.visibility = View.VISIBLE
            } else {
                loading.visibility = View.GONE
            }
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            super.onPlayerError(error)

            // A null error or any type not listed here falls through without showing a dialog.
            when (error?.type) {
                ExoPlaybackException.TYPE_SOURCE -> {
                    showErrorMessage("Stream source has some problems. Please check this channel again later.")
                }
                ExoPlaybackException.TYPE_RENDERER -> {
                    showErrorMessage("Stream rendering problem occured. Please check this channel again later.")
                }
                ExoPlaybackException.TYPE_UNEXPECTED -> {
                    showErrorMessage("Unexpected error occured. Please check this channel again later.")
                }
            }
        }
    }

    // Function to show error message in AlertDialog
    private fun showErrorMessage(message: String) {
        // Builds a modal alert whose single neutral OK button only dismisses it; playback is not
        // restarted.
        AlertDialog.Builder(this)
                .setTitle("Error!")
                .setMessage(message)
                .setNeutralButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        dialogInterface?.dismiss()
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }



    private fun listVideos() {

        // The argument 1 given to getVideos is sent unchanged, and the call runs on Retrofit's
        // thread with its callbacks delivered back to the caller.
        val apiService = PanelService.Factory.create(this)

        // Perform the request
        val callObj: Call<VideosResponse> = apiService.getVideos(1)

        // Run the request asynchronously
        callObj.enqueue(object : Callback<VideosResponse?> {
            override fun onResponse(call: Call<VideosResponse?>, response: Response<VideosResponse?>) {
                // A response without a body, such as one with an error status, is only logged and
                // leaves the grid as it was.
                if (response.body() != null) {
                    val videoResponse: VideosResponse = response.body()!!
                    allVideos = videoResponse.videos.data

                    // take(9) caps the grid: a response with 20 videos shows the first nine, and
                    // one with 4 shows all four.
                    videoAdapter = VideoAdapter(context, R.layout.video_item_portrait, allVideos.take(9), object: VideoAdapter.VideoClickListener {
                        override fun onVideoClick(video: Video) {
                            // Starts the video at 0 ms with autoplay on and lightbox mode off,
                            // using the developer key for the YouTube API.
                            val intent = YouTubeStandalonePlayer.createVideoIntent(
                                    this@MainActivity,
                                    DeveloperKey.DEVELOPER_KEY,
                                    video.youtube_id,
                                    0,
                                    true,
                                    false)


                            startActivity(intent)
                        }
                    })

                    recyclerView.adapter = videoAdapter
                    // Moves focus to the grid once it has items to focus.
                    recyclerView.requestFocus()


                } else {
                    Log.d("errorResponse", response.raw().toString())
                }
            }

            override fun onFailure(call: Call<VideosResponse?>, t: Throwable) {
                // Network or parsing failures are only logged; the user sees an empty grid and no
                // message.
                Log.d("response", t.toString())
            }
        })
    }

    /**
     * For example, 10 dp on a screen with density 2.0 gives 20.0 px, which Math.round returns as
     * 20.
     */
    private fun dpToPx(dp: Int): Int {
        val r: Resources = getResources()
        val px: Float = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
        )
        return Math.round(px)
    }
}
