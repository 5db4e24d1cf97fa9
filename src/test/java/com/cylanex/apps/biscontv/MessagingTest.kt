/*
 * Calls MyFirebaseMessagingService's callbacks directly on a service built by Robolectric, then
 * reads what those calls left behind: tokens recorded by the panel server, log lines, and
 * notifications held by the shadow NotificationManager. The last test opens NotificationActivity
 * with an explicit intent and checks its rows and dialog against the panel's messages.
 */
package com.cylanex.apps.biscontv

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.cylanex.apps.biscontv.notifications.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.PanelServer
import java.time.Duration

/** The push messaging service, called as FCM would call it, and the screen its notification opens. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private var panel: PanelServer? = null
    /**
     * JUnit creates a new test instance for every test, so each test gets a fresh service.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    @After
    fun tearDown() {
        panel?.stop()
    }

    /**
     * A null body leaves the body key out entirely, which the last step of the notification test
     * relies on.
     */
    private fun message(body: String?) = RemoteMessage(Bundle().apply {
        if (body != null) putString("gcm.n.body", body)
        putString("gcm.n.e", "1")
    })

    @Test
    fun newTokenIsSavedOnPanel() {
        panel = PanelServer().start()
        service.onNewToken("token-1")
        assertTrue(Host.run(Duration.ofSeconds(10)) { panel!!.tokens == listOf("token-1") })
    }

    @Test
    fun tokenNotSavedIsOnlyLogged() {
        // No panel runs, so the token upload fails and the service only logs the failure, under
        // the tag response.
        service.onNewToken("token-1")
        assertTrue(Host.run(Duration.ofSeconds(10)) { ShadowLog.getLogsForTag("response").isNotEmpty() })
    }

    @Test
    fun messageReplacesNotificationThatOpensNotificationsScreen() {
        val manager = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        service.onMessageReceived(message("First"))
        service.onMessageReceived(message("Second"))

        // single() proves that the second message replaced the first rather than adding a
        // notification, so both were posted with the same id and tag.
        val notification = manager.allNotifications.single()
        assertEquals("Second", shadowOf(notification).contentText)
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        // savedIntent is the Intent the PendingIntent was made from, as Robolectric records it.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, intent.component!!.className)

        service.onMessageReceived(message(null))
        // A message without a body still notifies, replacing the previous notification, and leaves
        // its text null.
        assertNull(shadowOf(manager.allNotifications.single()).contentText)
    }

    @Test
    fun notificationsScreenListsMessagesAndShowsTappedOne() {
        panel = PanelServer().start()
        Host.installProviders()
        val intent = Intent(RuntimeEnvironment.getApplication(), NotificationActivity::class.java)
        val list = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().get()
            .findViewById<RecyclerView>(R.id.recyclerView)

        // Waits for exactly three rows, the number of messages the panel returns from its default
        // data.
        assertTrue(Host.run(Duration.ofSeconds(10)) { list.childCount == 3 })
        assertEquals("New episodes of Tech Review are online.", list.getChildAt(1).findViewById<TextView>(R.id.notificationMessage).text)
        assertEquals("2019-05-11 09:30:00", list.getChildAt(1).findViewById<TextView>(R.id.notificationPostDate).text)

        // Tapping the third row goes through onNotificationClick; getLatestDialog reads the dialog
        // created last.
        list.getChildAt(2).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Our schedule changes this weekend for the sports final.",
            dialog.findViewById<TextView>(android.R.id.message).text)
    }
}
