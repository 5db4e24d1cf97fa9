/*
 * Plays one fixed HLS live stream in a PlayerView with ExoPlayer, showing loading dots while it
 * buffers and an alert dialog on source, renderer or unexpected errors. onCreate stores the
 * playlist address and calls initializeAdaptivePlayer, which ties a shared bandwidth meter, an
 * adaptive track selector and an HLS media source into a new player and starts preparing it.
 * onPause tears the player down through releasePlayer, and onResume rebuilds it only when the
 * current one is idle. shouldAutoPlay carries the play-when-ready flag from the released player to
 * the rebuilt one.
 */
package com.cylanex.apps.biscontv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import com.eyalbira.loadingdots.LoadingDots
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

class PlayerActivity : Activity() {


    /**
     * Set to the activity itself in onCreate, then used for the player builder, the data source
     * user agent and the error dialogs.
     */
    lateinit var context: Context

    private lateinit var loading: LoadingDots
    private lateinit var simpleExoPlayerView: PlayerView
    /**
     * Assigned by every initializeAdaptivePlayer call; onResume reads it, so onCreate must have
     * built a player before the first resume.
     */
    private lateinit var player : SimpleExoPlayer

    /**
     * Kept in a field so onResume can rebuild the player for the same stream.
     */
    private lateinit var hlsUrl : String
    private var shouldAutoPlay = false
    private var use_controllers: Boolean = false
    private var startTime: Long = 0L


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        context = this

        // Find Out Components
        loading = findViewById(R.id.loading)
        simpleExoPlayerView = findViewById(R.id.playerView)

        hlsUrl = "http://stream.example:1935/live/live/playlist.m3u8"
        // The first player starts playing as soon as it is prepared; later players take the flag
        // that releasePlayer saved.
        shouldAutoPlay = true
        initializeAdaptivePlayer(hlsUrl)

    }

    private fun initializeAdaptivePlayer(url: String) {
        // One bandwidth meter feeds both the player's track selection and the data source, so
        // measured download speed drives which HLS variant is picked.
        var defaultBandwidthMeter = DefaultBandwidthMeter()

        // Create the adaptive Track selection factory
        var trackSelectionFactory = AdaptiveTrackSelection.Factory()

        // Create the Datasource factory
        var dataSourceFactory: DefaultDataSourceFactory = DefaultDataSourceFactory(context,
                Util.getUserAgent(context, this.getString(R.string.app_name)),defaultBandwidthMeter)

        // Create the default track selector
        var  trackSelector: DefaultTrackSelector =  DefaultTrackSelector(trackSelectionFactory)

        // Create the exoplayer
        player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setBandwidthMeter(defaultBandwidthMeter).build()

        // Create the mediasource
        var videoSource : MediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))


        simpleExoPlayerView.setPlayer(player)

        // use_controllers decides whether the on-screen controls are enabled and shown, or
        // disabled and hidden.
        if (use_controllers) {
            simpleExoPlayerView.setUseController(true)
            simpleExoPlayerView.showController()
        } else {
            simpleExoPlayerView.setUseController(false)
            simpleExoPlayerView.hideController()
        }

        // Add the listener
        player.addListener(PlayerEventListener())

        // Play-when-ready is set before prepare, so playback begins once enough of the stream is
        // buffered, with no further call.
        player.setPlayWhenReady(shouldAutoPlay)
        player.prepare(videoSource)

    }

    private fun showErrorMessage(s: String) {

        // The OK button only dismisses the dialog, and the activity stays open.
        AlertDialog.Builder(context)
                .setTitle("Error!")
                .setMessage(s)
                .setNeutralButton("OK"){
                    dialog,_ ->
                        dialog.dismiss()
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
    }

    override fun onResume() {

        super.onResume()
        // The player onCreate built is still live on the first resume and is kept; one that
        // onPause stopped and released (its state is idle) is rebuilt.
        if (player.playbackState != Player.STATE_IDLE) {
            return
        }
        initializeAdaptivePlayer(hlsUrl)
    }

    override fun onPause() {
        Log.d("PlayerActivity","onPause()")

        // The player is released before super.onPause(). onResume builds a new one when it
        // runs next.
        releasePlayer()
        super.onPause()
    }

    private fun releasePlayer() {
        try {
            // Any exception from stop or release is logged and swallowed, so onPause still reaches
            // super.onPause.
            player.stop()
            player.release()
            // Saves the player's play-when-ready flag for the next initializeAdaptivePlayer call.
            shouldAutoPlay = player.playWhenReady
        } catch (e: Exception) {
            Log.d("PlayerActivity","releasePlayer()",e)
        }

    }


    inner class PlayerEventListener : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)

            // The dots show only while buffering; ready, ended and idle all hide them.
            if (playbackState == Player.STATE_BUFFERING) {
                loading.visibility = View.VISIBLE
            } else {
                loading.visibility = View.GONE
            }
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            super.onPlayerError(error)

            // A null error or any type not listed here shows no dialog.
            when (error?.type) {
                ExoPlaybackException.TYPE_SOURCE -> showErrorMessage("Stream source has some problems. Please check this channel again later.")
                ExoPlaybackException.TYPE_RENDERER -> showErrorMessage("Stream rendering problem occured. Please check this channel again later.")
                ExoPlaybackException.TYPE_UNEXPECTED -> showErrorMessage("Unexpected error occured. Please check this channel again later.")
            }

        }
    }
}
