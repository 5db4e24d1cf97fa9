/*
 * Tests call installProviders before opening screens that use Picasso. They then drive the app
 * through run, which is what advances the paused main looper so that queued network callbacks
 * actually execute.
 */
package com.cylanex.apps.biscontv

import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The part of the Android host that Robolectric leaves to the tests and the start. */
object Host {
    /** Android installs the manifest's providers; Robolectric doesn't. */
    fun installProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cylanex.apps.biscontv.com.squareup.picasso")
    }

    /** The pull-down gesture's outcome: the layout shows its indicator and calls its listener. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        // The listener is kept only in a private field, so it is read by reflection; if no
        // listener was set, the cast of null throws.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Advances the main looper's clock in 100 ms steps, with short real waits so that network
     * threads can answer, until [done] holds or [time] has passed. Returns whether [done] held.
     */
    fun run(time: Duration, done: () -> Boolean = { false }): Boolean {
        // Example: 10 seconds gives 100 steps, at most 10 s of looper time and about 2 s of real
        // sleep. A time under 100 ms gives no steps, so only the final done() check runs.
        repeat((time.toMillis() / 100).toInt()) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return done()
    }
}
