/*
 * Immutable value describing a server by id, label, country, endpoint and status string.
 */
package ru.zenvabex.starsvpn.model

data class VpnServer(
    val id: String,
    val label: String,
    val country: String,
    val endpoint: String,
    val status: String,
)
