/*
 * Shows a three-column grid of videos fetched page by page through PanelService and lets the user
 * play one in the standalone YouTube player. onCreate sets up the grid, loads page 1 and wires two
 * triggers: pull-to-refresh restarts at page 1, and scrolling down to the end asks for the next
 * page. listVideos runs the request asynchronously; its callback either replaces the list and
 * builds a new adapter (page 1) or appends to the existing list. The fields current_page, hasNext
 * and loading are shared between the scroll listener and that callback and decide whether another
 * page is requested.
 */
package com.cylanex.apps.biscontv

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue

import com.google.android.youtube.player.YouTubeStandalonePlayer
import com.cylanex.apps.biscontv.interfaces.PanelService
import com.cylanex.apps.biscontv.models.Video
import com.cylanex.apps.biscontv.models.VideosResponse
import com.cylanex.apps.biscontv.utils.DeveloperKey

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoOnDemand : AppCompatActivity() {

    private lateinit var context: Context
    private lateinit var recyclerView: RecyclerView
    private lateinit var mLayoutManager: LinearLayoutManager
    private lateinit var videoAdapter: VideoAdapter
    private lateinit var allVideos: MutableList<Video>
    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var toolbar: Toolbar
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    var pastVisiblesItems: Int = 0
    /**
     * Page number to request next; it only moves forward when the last response carried a
     * next_page_url.
     */
    var current_page = 1
    /**
     * Holds next_page_url from the latest response; while it is null, scrolling requests nothing
     * more.
     */
    var hasNext: String? = null
    /**
     * Gate for scroll loading: cleared just before a scroll-triggered request and set back to true
     * in both callbacks.
     */
    private var loading = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_on_demand)

        context = this
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout)

        // GridLayoutManager extends LinearLayoutManager, so the field type still offers
        // findFirstVisibleItemPosition for the scroll check.
        mLayoutManager = GridLayoutManager(context, 3)
        this.recyclerView.layoutManager = mLayoutManager

        listVideos(current_page)

        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.GREEN)
        swipeRefreshLayout.setOnRefreshListener {
            // Resetting to 1 makes the callback replace the list instead of appending to it.
            current_page = 1
            listVideos(current_page)
        }

        // Load the next page when scrolled to the end of the list
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.childCount
                    totalItemCount = mLayoutManager.itemCount
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition()

                    if (loading) {
                        // Example: 9 child views, first visible position 3, 12 items in all; 9 + 3
                        // >= 12, so the end has been reached.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (hasNext != null) {
                                // No further page is asked for until this one has answered.
                                loading = false
                                listVideos(current_page)
                            }
                        }
                    }
                }
            }
        })

    }


    private fun listVideos(page: Int) {
        val panelService = PanelService.create(this)
        val call: Call<VideosResponse> = panelService.getVideos(page)

        call.enqueue(object : Callback<VideosResponse> {
            override fun onResponse(call: Call<VideosResponse>, response: Response<VideosResponse>) {
                // Both callbacks reopen the gate and stop the refresh spinner, so a failed or
                // empty answer does not block later loads.
                loading = true
                swipeRefreshLayout.isRefreshing = false

                if (response.body() != null) {
                    val videoResponse: VideosResponse = response.body()!!
                    // Decided from current_page when the answer arrives, not from the page
                    // argument that was sent.
                    val firstPage = current_page == 1
                    if (firstPage)
                        allVideos = videoResponse.videos.data as MutableList<Video>
                    else
                        allVideos.addAll(videoResponse.videos.data)

                    hasNext = videoResponse.videos.next_page_url
                    if (hasNext != null)
                        // Example: page 1 arrives with a next URL, current_page becomes 2 and the
                        // next scroll asks for page 2; without a URL it stays put.
                        current_page += 1


                    // A later page was appended to the list the adapter already holds, so only the
                    // new items are announced and the scroll position stays. Page 1 gets a new
                    // adapter over the new list.
                    if (!firstPage) {
                        // Example: the list held 30 items and 15 arrive, so size is 45 and the
                        // insert starts at 45 - 15 = 30 with count 15.
                        videoAdapter.notifyItemRangeInserted(allVideos.size - videoResponse.videos.data.size, videoResponse.videos.data.size)
                        return
                    }
                    videoAdapter = VideoAdapter(context, R.layout.video_item_portrait, allVideos, object : VideoAdapter.VideoClickListener {
                        override fun onVideoClick(video: Video) {
                            // Starts the video from time 0 with autoplay on and lightbox mode off.
                            val intent = YouTubeStandalonePlayer.createVideoIntent(this@VideoOnDemand, DeveloperKey.DEVELOPER_KEY, video.youtube_id, 0, true, false)
                            startActivity(intent)
                        }
                    })
                    this@VideoOnDemand.recyclerView.adapter = videoAdapter
                    this@VideoOnDemand.recyclerView.requestFocus()
                } else {
                    // A null body, as with an HTTP error, leaves the list and adapter as they were
                    // and only logs the raw response.
                    Log.d("errorResponse", response.raw().toString())
                }

            }
            override fun onFailure(call: Call<VideosResponse>, t: Throwable) {
                loading = true
                swipeRefreshLayout.isRefreshing = false
                Log.d("response", t.toString())
            }
        })
    }

    private fun dpToPx(dp: Int): Int {
        // Scales dp by the display density and rounds to whole pixels, for example 8 dp at density
        // 2.0 gives 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }


}
