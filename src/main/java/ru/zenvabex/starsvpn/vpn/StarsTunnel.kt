/*
 * Holds the name and the last state the tunnel backend reported for the app's tunnel, starting at
 * DOWN.
 */
package ru.zenvabex.starsvpn.vpn

import org.amnezia.awg.backend.Tunnel

class StarsTunnel(private val tunnelName: String = "stars") : Tunnel {
    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
