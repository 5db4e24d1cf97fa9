/*
 * Each run prints to standard output instead of asserting, so a run passes whatever the screens
 * show. startHost starts both servers before each run and stopHost stops them afterwards. The
 * panel's data folder and page size come from the system properties panel.data and panel.pageSize.
 * printScreen and printTexts walk the view tree and print its visible text, and screenshot draws
 * the window into a PNG.
 */
package com.cylanex.apps.biscontv

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylanex.apps.biscontv.adapters.NotificationAdapter
import com.cylanex.apps.biscontv.notifications.MyFirebaseMessagingService
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.PanelServer
import stubs.StreamServer
import java.io.File
import java.time.Duration

/**
 * The app's start, run by `mvn test -Dtest=StartApp#mainScreen`: Robolectric is the app's host. It
 * starts the panel and stream stand-ins, does the host's part (Picasso's provider, which Android
 * would install from the manifest), opens MainActivity, runs a few seconds of its clock, prints what
 * the screen shows and saves a screenshot to target/main-screen.png. The other runs walk through
 * the other screens and the push messages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private lateinit var panel: PanelServer
    private lateinit var stream: StreamServer

    @Before
    fun startHost() {
        // The defaults match PanelServer's own, so without the properties the runs see the same
        // data as the tests; a non-numeric page size makes toInt throw before any server starts.
        panel = PanelServer(File(System.getProperty("panel.data", "stubs/panel-data")),
            System.getProperty("panel.pageSize", "10").toInt()).start()
        stream = StreamServer().start()
        Host.installProviders()
    }

    @After
    fun stopHost() {
        panel.stop()
        stream.stop()
    }

    @Test
    fun mainScreen() {
        // Only create() is called here, so the listener below is attached before start and resume
        // and catches every later state change.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val dots = activity.findViewById<View>(R.id.loading)
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        val states = mapOf(Player.STATE_IDLE to "idle", Player.STATE_BUFFERING to "buffering",
            Player.STATE_READY to "ready", Player.STATE_ENDED to "ended")
        val report = { println("player " + states[player.playbackState] + ", loading dots " + if (dots.visibility == View.VISIBLE) "showing" else "hidden") }
        report()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) = report()
        })
        controller.start().resume().visible()
        Host.run(Duration.ofSeconds(5))
        printScreen(activity)
        println("stream requests: " + stream.requests.take(4))
        screenshot(activity, File("target/main-screen.png"))
    }

    /** VideoOnDemand, as "View more" opens it: scrolled to the end three times, then refreshed. */
    @Test
    fun videoOnDemand() {
        val activity = Robolectric.buildActivity(VideoOnDemand::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // No adapter yet counts as zero, so the waits below work before the first page arrives.
        val count = { list.adapter?.itemCount ?: 0 }
        Host.run(Duration.ofSeconds(5)) { count() > 0 }
        println("VideoOnDemand opened: ${count()} videos")
        repeat(3) {
            val before = count()
            // A scroll far larger than the list reaches its end, and reaching the end is what
            // makes the screen ask for the next page.
            list.scrollBy(0, 100000)
            // A count still unchanged after 5 s means no page came, for example past the last
            // page; the loop goes on regardless.
            Host.run(Duration.ofSeconds(5)) { count() != before }
            println("scrolled to the end: ${count()} videos")
        }
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)
        Host.pullToRefresh(swipe)
        // Waits for the activity to clear the refreshing flag that pullToRefresh set.
        Host.run(Duration.ofSeconds(5)) { !swipe.isRefreshing }
        println("pulled to refresh: ${count()} videos")
        println("panel requests: " + panel.requests.filter { "videos" in it })
    }

    /** FCM's part: a new token, then two messages; then the screen the notification opens. */
    @Test
    fun pushMessages() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("token-from-fcm")
        Host.run(Duration.ofSeconds(5)) { panel.tokens.isNotEmpty() }
        println("tokens the panel keeps: " + panel.tokens)
        for (body in listOf("First message", "Second message")) {
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", body) }))
        }
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.forEach { println("notification: " + shadowOf(it).contentText) }
        // Opens the screen from the very intent the notification would fire, following the same
        // path a tap would.
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, shadowOf(notifications[0].contentIntent).savedIntent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        Host.run(Duration.ofSeconds(5)) { list.childCount > 0 }
        printScreen(activity)
        // Printed before and after the tap; the second print also shows the dialog with the tapped
        // message.
        list.getChildAt(0).performClick()
        printScreen(activity)
    }

    private fun printScreen(activity: Activity) {
        println("== " + activity.javaClass.simpleName + " (" + activity.title + ")")
        printTexts(activity.window.decorView, "  ")
        // Only the latest dialog is printed, and only while it is showing; a dismissed one prints
        // nothing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: " + it.findViewById<TextView>(android.R.id.message)?.text)
        }
    }

    private fun printTexts(view: View, indent: String) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is RecyclerView) {
            // Lists print from the adapter's data rather than from their rows, so items scrolled
            // out of view appear too, and their children are never walked.
            when (val adapter = view.adapter) {
                is VideoAdapter -> {
                    println(indent + "grid of ${adapter.itemCount} videos:")
                    adapter.data.forEach { println("$indent  ${it.title} | ${it.created_at} | ${it.logo}") }
                }
                is NotificationAdapter -> {
                    println(indent + "list of ${adapter.itemCount} messages:")
                    adapter.data.forEach { println("$indent  ${it.message} | ${it.created_at}") }
                }
                else -> println(indent + "list without items")
            }
            return
        }
        // Empty TextViews are skipped; child views recurse with the same indent, so nesting is not
        // shown.
        if (view is TextView && view.text.isNotEmpty()) println(indent + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }

    private fun screenshot(activity: Activity, file: File) {
        try {
            val root = activity.window.decorView
            // A zero width or height, as in a window never laid out, makes createBitmap throw; the
            // catch turns that into a printed line.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The quality value 100 is ignored for PNG, which is lossless.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }
}
