/*
 * Disconnects the activity's tunnel at logout with the same call as disconnectTunnel.
 */
package ru.zenvabex.starsvpn

import org.amnezia.awg.backend.Tunnel

internal suspend fun MainActivity.disconnectTunnelOnLogout(): Tunnel.State = tunnel.disconnect()
