package com.cylanex.apps.biscontv.models

/**
 * Data object for holding token details from server
 */
class TokenResponse(
    val status: Boolean,
    val token: String
) {
}
