/*
 * Handles push events from Firebase Cloud Messaging. Each new registration token is logged and
 * sent to the panel server through an asynchronous Retrofit call. Each incoming message is shown
 * as a system notification that opens NotificationActivity when tapped. The two paths share no
 * state, and the server's result is only logged.
 */
package com.cylanex.apps.biscontv.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cylanex.apps.biscontv.NotificationActivity
import com.cylanex.apps.biscontv.R
import com.cylanex.apps.biscontv.interfaces.PanelService
import com.cylanex.apps.biscontv.models.TokenResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d("token generated", token)

        sendRegistrationToServer(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val intent = Intent(this, NotificationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // With request code 0 and FLAG_ONE_SHOT, this pending intent can be sent only once.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val notificationBuilder = NotificationCompat.Builder(this)
        notificationBuilder.setContentTitle("New notification")
        // The body comes from the notification payload; for a data-only message, notification is
        // null and no text is set.
        notificationBuilder.setContentText(remoteMessage.notification?.body)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setContentIntent(pendingIntent)

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id is fixed at 0, each new message replaces the notification already shown
        // instead of adding another.
        mNotificationManager.notify(0, notificationBuilder.build())
    }

    private fun sendRegistrationToServer(token: String) {

        val panelService = PanelService.Factory.create(this)

        val tokenCall = panelService.saveToken(token)

        tokenCall.enqueue(object : Callback<TokenResponse> {
            // Network or conversion failures are only logged, and the token is not resent from
            // here.
            override fun onFailure(call: Call<TokenResponse>?, t: Throwable?) {
                Log.d("response", t.toString())

            }

            override fun onResponse(call: Call<TokenResponse>?, response: Response<TokenResponse>) {

                // Retrofit gives a null body for non-2xx responses, so those reach the else
                // branch, which logs the raw response.
                if (response.body() != null) {
                    val tokenResponse = response.body()!!
                    Log.d("Message", "token stored to remote server: " + tokenResponse.token)
                } else {
                    Log.d("errorResponse", response.raw().toString())
                }

            }

        })
    }

}
