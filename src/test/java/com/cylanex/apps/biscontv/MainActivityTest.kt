/*
 * Drives MainActivity under Robolectric against local panel and stream servers, checking the video
 * grid, the buttons, the live preview player and its error dialogs. Each test that needs a server
 * starts its own and stores it in a nullable field, so tearDown stops only the servers that were
 * started. Asynchronous results are awaited by polling a condition with Host.run.
 */
package com.cylanex.apps.biscontv

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.cylanex.apps.biscontv.utils.DeveloperKey
import com.google.android.youtube.player.YouTubeStandalonePlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PanelServer
import stubs.StreamServer
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var panel: PanelServer? = null
    private var stream: StreamServer? = null

    @Before
    fun setUp() = Host.installProviders()

    @After
    fun tearDown() {
        panel?.stop()
        stream?.stop()
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible; the
     * controller is returned so tests can drive later lifecycle steps.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Takes the last dialog that is still showing, so a dismissed dialog doesn't count; null when
     * none is showing or it has no message view.
     */
    private fun shownDialogText(): CharSequence? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text

    @Test
    fun gridShowsFirstNineVideosOfPageOne() {
        panel = PanelServer().start()
        val activity = open().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)

        assertTrue(Host.run(Duration.ofSeconds(10)) { grid.adapter != null && grid.childCount > 0 })
        assertEquals(9, grid.adapter!!.itemCount)
        assertEquals("GET /api/videos?page=1", panel!!.requests.first())
        val first = grid.getChildAt(0)
        assertEquals("Morning News", first.findViewById<TextView>(R.id.videoTitle).text)
        assertEquals("2019-05-01 18:00:00", first.findViewById<TextView>(R.id.videoPostDate).text)
        // The logo is fetched by the image loader after the row is bound, so it needs its own
        // wait; the panel records the fetch under /images/.
        assertTrue(Host.run(Duration.ofSeconds(10)) { "GET /images/logo1.png" in panel!!.requests })
    }

    @Test
    fun tappingVideoStartsYouTubePlayer() {
        panel = PanelServer().start()
        val activity = open().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(Host.run(Duration.ofSeconds(10)) { grid.childCount > 1 })

        grid.getChildAt(1).performClick()

        // The expected intent comes from the same call. Comparing toUri(0) strings covers action,
        // data, package and extras, because Intent has no value equality.
        val expected = YouTubeStandalonePlayer.createVideoIntent(activity, DeveloperKey.DEVELOPER_KEY, "vid00000002", 0, true, false)
        assertEquals(expected.toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
    }

    @Test
    fun buttonsOpenVideoOnDemandAndFullScreenPlayer() {
        // No server is started: this test checks only which activities the buttons start, not what
        // those activities load.
        val activity = open().get()

        activity.findViewById<View>(R.id.viewMoreBtn).performClick()
        assertEquals(VideoOnDemand::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.fullscreen).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun panelErrorLeavesGridWithoutAdapter() {
        // An empty data folder makes the panel answer 500 for the video list, so Retrofit gives a
        // null body.
        panel = PanelServer(Files.createTempDirectory("empty").toFile()).start()
        val activity = open().get()

        assertTrue(Host.run(Duration.ofSeconds(10)) { panel!!.requests.isNotEmpty() })
        // One more second after the request is seen, so that a late adapter would have appeared
        // before the null check.
        Host.run(Duration.ofSeconds(1))
        assertNull(activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }

    @Test
    fun previewPlaysChannelFromStreamServer() {
        stream = StreamServer().start()
        val activity = open().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!

        assertTrue(Host.run(Duration.ofSeconds(20)) { player.playbackState == Player.STATE_READY })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        assertEquals("media.example /channel/channel/playlist.m3u8", stream!!.requests.first())
    }

    @Test
    fun unreachableStreamShowsSourceError() {
        // No stream server runs, so the stream can't be reached; the 60 s limit leaves the player
        // time to give up and report the error.
        open()

        assertTrue(Host.run(Duration.ofSeconds(60)) { shownDialogText() != null })
        assertEquals("Stream source has some problems. Please check this channel again later.", shownDialogText())
    }

    @Test
    fun listenerShowsDotsWhileBufferingAndOneTextPerError() {
        val activity = open().get()
        // The listener is called directly, without a real player behind it, so each state and
        // error type is checked on its own.
        val listener = activity.PlayerEventListener()
        val dots = activity.findViewById<View>(R.id.loading)

        listener.onPlayerStateChanged(true, Player.STATE_BUFFERING)
        assertEquals(View.VISIBLE, dots.visibility)
        listener.onPlayerStateChanged(true, Player.STATE_READY)
        assertEquals(View.GONE, dots.visibility)

        listener.onPlayerError(ExoPlaybackException.createForRenderer(Exception()))
        assertEquals("Stream rendering problem occured. Please check this channel again later.", shownDialogText())
        listener.onPlayerError(ExoPlaybackException.createForUnexpected(RuntimeException()))
        assertEquals("Unexpected error occured. Please check this channel again later.", shownDialogText())
        // Counts the dialogs so far; a null error and a remote-type error must not add any.
        val dialogs = ShadowDialog.getShownDialogs().size
        listener.onPlayerError(null)
        listener.onPlayerError(ExoPlaybackException.createForRemote("remote"))
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun playButtonSetsPlayWhenReady() {
        val activity = open().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        // Cleared first, so the assertion proves that the button set it and not the activity's own
        // start.
        player.playWhenReady = false

        activity.findViewById<View>(R.id.fab).performClick()

        assertTrue(player.playWhenReady)
    }

    @Test
    fun previewPlaysAgainAfterComingBack() {
        stream = StreamServer().start()
        val controller = open()
        val view = controller.get().findViewById<PlayerView>(R.id.playerView)
        val first = view.player!!

        // pause then stop must leave the first player idle; restart and resume must then give the
        // view a new player instance.
        controller.pause().stop()
        assertEquals(Player.STATE_IDLE, first.playbackState)
        controller.restart().resume()

        assertNotSame(first, view.player)
        val dots = controller.get().findViewById<View>(R.id.loading)
        // The dots turning GONE is taken as the new player having loaded the stream again.
        assertTrue(Host.run(Duration.ofSeconds(20)) { dots.visibility == View.GONE })
    }
}
