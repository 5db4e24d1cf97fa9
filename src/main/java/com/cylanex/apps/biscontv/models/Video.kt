package com.cylanex.apps.biscontv.models

/**
 * Data object for holding details about a Video from the server response
 */
class Video(
    val title: String,
    val description: String,
    val url: String,
    val logo: String,
    val youtube_id: String,
    val created_at: String
) {
}
