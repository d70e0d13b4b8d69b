// Stand-in for AmneziaWG's GoBackend, which runs the device's VPN: it only keeps each tunnel's
// state, tells the tunnel of each change and refuses UP without a config.
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

@Suppress("UNUSED_PARAMETER")
class GoBackend(context: Context) {
    private val states = HashMap<String, Tunnel.State>()

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.getName()] ?: Tunnel.State.DOWN

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val next = when (state) {
            Tunnel.State.TOGGLE -> if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if (next == Tunnel.State.UP) {
            // A missing config throws IllegalStateException here, where the library's GoBackend
            // throws its BackendException.
            upConfig = config ?: throw IllegalStateException("Tunnel ${tunnel.getName()} has no config")
        }
        states[tunnel.getName()] = next
        tunnel.onStateChange(next)
        return next
    }

    companion object {
        /** The config that the last UP brought to the device, for a run to see. */
        @Volatile
        var upConfig: Config? = null
    }
}
