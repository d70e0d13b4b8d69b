/*
 * Immutable value tying a config string to a server id, label and country.
 */
package ru.zenvabex.starsvpn.model

data class VpnConfig(
    val serverId: String,
    val label: String,
    val country: String,
    val config: String,
)
