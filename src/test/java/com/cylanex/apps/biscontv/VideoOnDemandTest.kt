/*
 * Drives VideoOnDemand's paging against a panel server filled with generated data: the first page
 * on open, later pages on scrolling, refresh, taps and errors. All setup is done in initialisers,
 * which JUnit runs anew for each test, so each test gets its own folder, server and activity.
 */
package com.cylanex.apps.biscontv

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PanelServer
import com.cylanex.apps.biscontv.utils.DeveloperKey
import com.google.android.youtube.player.YouTubeStandalonePlayer
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoOnDemandTest {
    init {
        // Kotlin runs init blocks and property initialisers in textual order, so this init runs
        // before the activity below is built.
        Host.installProviders()
    }

    /** 40 videos in pages of 15: three pages, the last of 10. */
    private val data = Files.createTempDirectory("panel").toFile().also { dir ->
        File(dir, "videos.json").writeText((1..40).joinToString(",", "[", "]") {
            """{"title": "Video $it", "logo": "none.png", "youtube_id": "id$it", "created_at": "2019-01-01"}"""
        })
    }
    /**
     * Uses the default port, so only one server can be bound at a time; tearDown stops each one so
     * the next test can bind again.
     */
    private val panel = PanelServer(data, pageSize = 15).start()
    private val activity = Robolectric.buildActivity(VideoOnDemand::class.java).setup().get()
    private val list = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @After
    fun tearDown() = panel.stop()

    private fun showsAfterScroll(count: Int, scroll: Boolean = true): Boolean {
        // A 100000-pixel scroll is far past the end of any page here, so one call reaches the last
        // loaded item.
        if (scroll) list.scrollBy(0, 100000)
        return Host.run(Duration.ofSeconds(10)) { list.adapter?.itemCount == count && list.childCount > 0 }
    }

    /**
     * Page numbers of the video requests, in order; GET /api/videos?page=2, for example, gives 2.
     */
    private fun pagesAsked() = panel.requests.filter { "videos" in it }.map { it.substringAfter("page=") }

    @Test
    fun scrollingToEndLoadsNextPagesUntilTheLast() {
        assertTrue(showsAfterScroll(15, scroll = false))
        assertTrue(showsAfterScroll(30))
        // Proves the list really scrolled, rather than jumping back to the top once page 2 was
        // appended.
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        assertTrue(showsAfterScroll(40))
        // Past the last page (10 items, no next page URL), a further scroll must ask for nothing.
        list.scrollBy(0, 100000)
        Host.run(Duration.ofSeconds(1))
        assertEquals(listOf("1", "2", "3"), pagesAsked())
    }

    @Test
    fun scrollingOnWhileNextPageLoadsAsksForItOnce() {
        assertTrue(showsAfterScroll(15, scroll = false))
        list.scrollBy(0, 100000)
        // Small back-and-forth scrolls while page 2 is pending must not send a second request for
        // it.
        list.scrollBy(0, -50)
        list.scrollBy(0, 50)
        assertTrue(showsAfterScroll(30, scroll = false))
        Host.run(Duration.ofSeconds(1))
        assertEquals(listOf("1", "2"), pagesAsked())
    }

    @Test
    fun pullToRefreshReplacesListWithPageOne() {
        assertTrue(showsAfterScroll(15, scroll = false))
        assertTrue(showsAfterScroll(30))
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)

        Host.pullToRefresh(swipe)

        assertTrue(showsAfterScroll(15, scroll = false))
        // Page 1 is requested again and 15 items are shown, not 45, so a refresh replaces the list
        // instead of appending to it.
        assertEquals(listOf("1", "2", "1"), pagesAsked())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun tappingVideoStartsYouTubePlayer() {
        assertTrue(showsAfterScroll(15, scroll = false))
        list.getChildAt(2).performClick()
        val expected = YouTubeStandalonePlayer.createVideoIntent(activity, DeveloperKey.DEVELOPER_KEY, "id3", 0, true, false)
        assertEquals(expected.toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
    }

    @Test
    fun panelErrorLeavesListAsItWas() {
        assertTrue(showsAfterScroll(15, scroll = false))
        // With the data file deleted, the panel answers 500 for page 2.
        File(data, "videos.json").delete()
        list.scrollBy(0, 100000)
        assertTrue(Host.run(Duration.ofSeconds(10)) { "GET /api/videos?page=2" in panel.requests })
        Host.run(Duration.ofSeconds(1))
        assertEquals(15, list.adapter!!.itemCount)
    }
}
