// Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer, which no registry serves:
// it builds the Intent that asks the YouTube app to play one video in its standalone player.
// The YouTube app itself is a host that is not rebuilt here.
package com.google.android.youtube.player

import android.app.Activity
import android.content.Intent
import android.net.Uri

object YouTubeStandalonePlayer {
    /**
     * Only the six-argument form exists here; the real class also builds a three-argument form and
     * playlist intents.
     */
    @JvmStatic
    fun createVideoIntent(activity: Activity, developerKey: String?, videoId: String, timeMillis: Int,
                          autoplay: Boolean, lightboxMode: Boolean): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId"))
            .setPackage("com.google.android.youtube")
            .putExtra("app_package", activity.packageName)
            .putExtra("developer_key", developerKey)
            .putExtra("video_id", videoId)
            .putExtra("start_time_millis", timeMillis)
            .putExtra("autoplay", autoplay)
            .putExtra("lightbox_mode", lightboxMode)
}
