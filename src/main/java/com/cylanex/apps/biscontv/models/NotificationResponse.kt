package com.cylanex.apps.biscontv.models

/**
 * Data object for holding details and list of Notification
 */
class NotificationResponse(
    val status: Boolean,
    val messages: List<Notification>
) {
}
