/*
 * Immutable value pairing a server's config string with an expiry string and a lifetime in
 * seconds.
 */
package ru.zenvabex.starsvpn.model

data class TelegramBootstrap(
    val serverId: String,
    val label: String,
    val country: String,
    val config: String,
    val expiresAt: String,
    val ttlSeconds: Int,
)
