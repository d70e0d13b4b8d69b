/*
 * Connects the activity's tunnel using the config field of a VpnConfig and returns the tunnel
 * state.
 */
package ru.zenvabex.starsvpn

import org.amnezia.awg.backend.Tunnel

import ru.zenvabex.starsvpn.model.VpnConfig

internal suspend fun MainActivity.connectTunnel(config: VpnConfig): Tunnel.State =
    tunnel.connect(config.config)
