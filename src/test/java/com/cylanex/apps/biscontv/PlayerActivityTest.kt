/*
 * Checks PlayerActivity's live player against a local stream server, and checks its error dialog
 * when no server runs. The first test builds the activity step by step, so it can read the player
 * right after create and compare it with the one present after resume.
 */
package com.cylanex.apps.biscontv

import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.StreamServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Test
    fun playsItsOwnChannel() {
        // Started inside the test, under try/finally, because this class has no tearDown.
        val stream = StreamServer().start()
        try {
            val controller = Robolectric.buildActivity(PlayerActivity::class.java).create()
            val built = controller.get().findViewById<PlayerView>(R.id.playerView).player
            val activity = controller.start().postCreate(null).resume().visible().get()
            val player = activity.findViewById<PlayerView>(R.id.playerView).player!!

            // The player that onCreate built is the one that plays; none is left behind.
            assertSame(built, player)
            // playWhenReady being true means playback starts as soon as enough is buffered.
            assertTrue(player.playWhenReady)

            assertTrue(Host.run(Duration.ofSeconds(20)) { player.playbackState == Player.STATE_READY })
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
            assertEquals("stream.example /live/live/playlist.m3u8", stream.requests.first())
        } finally {
            stream.stop()
        }
    }

    @Test
    fun unreachableStreamShowsSourceError() {
        Robolectric.buildActivity(PlayerActivity::class.java).setup()

        // No stream server is started here, so the stream request fails; the long wait leaves the
        // player time to give up.
        assertTrue(Host.run(Duration.ofSeconds(60)) { ShadowDialog.getLatestDialog() != null })
        assertEquals("Stream source has some problems. Please check this channel again later.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }
}
