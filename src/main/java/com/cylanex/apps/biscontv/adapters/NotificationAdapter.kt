/*
 * Shows a list of Notification objects in a RecyclerView, with one notification_item row per entry
 * that displays the message and post date. onCreateViewHolder builds each row, and
 * bindNotification stores the item on its holder each time a position is bound. When a row is
 * tapped, the adapter passes that stored notification to the listener given to the constructor and
 * does nothing else with the click.
 */
package com.cylanex.apps.biscontv.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cylanex.apps.biscontv.R
import com.cylanex.apps.biscontv.models.Notification

class NotificationAdapter(
    var context: Context,
    var data:List<Notification>,
    listener: NotificationClickListener
): RecyclerView.Adapter<NotificationAdapter.NotificationEntryViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var notificationClickListener: NotificationClickListener? = listener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationEntryViewHolder {
        // Passing parent with attachToRoot false applies its layout params while leaving
        // attachment to RecyclerView.
        val notificationItem: View = inflater.inflate(R.layout.notification_item, parent, false)
        return NotificationEntryViewHolder(notificationItem)
    }

    override fun onBindViewHolder(holder: NotificationEntryViewHolder, position: Int) {
        holder.bindNotification(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The click events are not handled here, they are passed on to this listener
     */
    interface NotificationClickListener {
        fun onNotificationClick(notification: Notification)
    }

    inner class NotificationEntryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private lateinit var notification: Notification

        private var notificationMessage: TextView = itemView.findViewById(R.id.notificationMessage)
        private var notificationPostDate: TextView = itemView.findViewById(R.id.notificationPostDate)

        init {
            itemView.setOnClickListener(this)
        }

        fun bindNotification(notification: Notification) {
            // Stored so onClick reports whichever item this recycled holder was last bound to.
            this.notification = notification
            notificationMessage.text = notification.message
            notificationPostDate.text = notification.created_at
        }

        override fun onClick(v: View?) {
            notificationClickListener?.onNotificationClick(notification)
        }
    }
}
