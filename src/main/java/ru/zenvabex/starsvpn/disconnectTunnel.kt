/*
 * Disconnects the activity's tunnel and returns the state it reports.
 */
package ru.zenvabex.starsvpn

import org.amnezia.awg.backend.Tunnel

internal suspend fun MainActivity.disconnectTunnel(): Tunnel.State = tunnel.disconnect()
