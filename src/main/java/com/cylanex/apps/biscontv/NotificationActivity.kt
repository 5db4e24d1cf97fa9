/*
 * Fetches the panel's message list once, when the screen is created, and shows it as a vertical
 * list; tapping a row opens that message in a dialog. onCreate must give the RecyclerView its
 * layout manager before listNotifications runs, because the network callback later attaches the
 * adapter to it. The adapter receives this activity as its click listener, so each row tap comes
 * back to onNotificationClick.
 */
package com.cylanex.apps.biscontv

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log

import com.cylanex.apps.biscontv.adapters.NotificationAdapter
import com.cylanex.apps.biscontv.interfaces.PanelService
import com.cylanex.apps.biscontv.models.Notification
import com.cylanex.apps.biscontv.models.NotificationResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the messages sent from the panel; opened by tapping a push notification.
 */
class NotificationActivity : AppCompatActivity(), NotificationAdapter.NotificationClickListener {

    private lateinit var context: Context
    private lateinit var recyclerView: RecyclerView
    /**
     * Set only when a response body arrives, so it stays uninitialised after an error or failure,
     * and reading it then would throw.
     */
    private lateinit var notificationAdapter: NotificationAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        context = this
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        listNotifications()
    }

    private fun listNotifications() {
        val call: Call<NotificationResponse> = PanelService.create(this).getNotifications()

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the views directly.
        call.enqueue(object : Callback<NotificationResponse> {
            override fun onResponse(call: Call<NotificationResponse>, response: Response<NotificationResponse>) {
                // As on the other screens, a null body (non-2xx) is only logged.
                if (response.body() != null) {
                    notificationAdapter = NotificationAdapter(context, response.body()!!.messages, this@NotificationActivity)
                    recyclerView.adapter = notificationAdapter
                } else {
                    Log.d("errorResponse", response.raw().toString())
                }
            }

            override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                // A network failure leaves the list without an adapter and is only logged; nothing
                // here retries the request.
                Log.d("response", t.toString())
            }
        })
    }

    // Shows the tapped message in full.
    override fun onNotificationClick(notification: Notification) {
        AlertDialog.Builder(this)
                .setTitle(notification.created_at)
                .setMessage(notification.message)
                .setNeutralButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }
}
