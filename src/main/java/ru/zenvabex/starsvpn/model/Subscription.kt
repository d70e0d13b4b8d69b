/*
 * Immutable subscription state whose expiry date and day count may both be null.
 */
package ru.zenvabex.starsvpn.model

data class Subscription(
    val status: String,
    val active: Boolean,
    val expiresAt: String?,
    val daysLeft: Int?,
)
