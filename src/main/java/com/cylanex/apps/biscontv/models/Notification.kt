package com.cylanex.apps.biscontv.models

/**
 * Data object for holding details about a notification from the server response
 */
class Notification(
    val message: String,
    val created_at: String
) {
}
