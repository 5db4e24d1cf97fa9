package com.cylanex.apps.biscontv.models

/**
 * Data object for holding details and list of Video
 */
class VideosResponse (
    val status: Boolean,
    val videos: VideoData
){ }
