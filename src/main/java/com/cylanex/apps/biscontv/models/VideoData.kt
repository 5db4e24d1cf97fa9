package com.cylanex.apps.biscontv.models

/**
 * Data object for holding details and list of Video
 */
class VideoData(
    val current_page: Int,
    val from: Int,
    val to: Int,
    val per_page: String,
    val data: List<Video>,
    val first_page_url: String,
    val next_page_url: String
) {
}
