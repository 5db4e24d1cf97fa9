package com.cylanex.apps.biscontv.utils

/**
 * Holder for the developer API key.
 */
object DeveloperKey {
    /**
     * Declared nullable, so readers must handle a null key.
     */
    val DEVELOPER_KEY: String? = "YOUR_DEVELOPER_KEY"
}
