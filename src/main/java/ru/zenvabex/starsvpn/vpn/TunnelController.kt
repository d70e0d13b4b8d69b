/*
 * Drives one VPN tunnel through a GoBackend. connect parses the config text and asks the backend
 * to bring the tunnel UP, disconnect brings it DOWN, and isConnected asks the backend for the
 * state. The backend and the tunnel live in the companion, so every controller instance shares
 * them.
 */
package ru.zenvabex.starsvpn.vpn

import android.content.Context
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class TunnelController(context: Context) {
    private val appContext = context.applicationContext

    fun isConnected(): Boolean = runCatching {
        backend(appContext).getState(sharedTunnel) == Tunnel.State.UP
    }.getOrElse {
        sharedTunnel.state == Tunnel.State.UP
    }

    fun connect(configText: String, includedApplications: Set<String> = emptySet()): Tunnel.State {
        val preparedConfig = configText.withIncludedApplications(includedApplications)
        // Parsing happens before the backend is touched, so a malformed config fails here without
        // changing the tunnel state.
        val config = preparedConfig.byteInputStream().use { stream -> Config.parse(stream) }
        return backend(appContext).setState(sharedTunnel, Tunnel.State.UP, config)
    }

    fun disconnect(): Tunnel.State {
        return backend(appContext).setState(sharedTunnel, Tunnel.State.DOWN, null)
    }

    private companion object {
        @Volatile
        private var sharedBackend: GoBackend? = null
        private val sharedTunnel = StarsTunnel()

        fun backend(context: Context): GoBackend {
            // Double-checked locking: the volatile field lets later calls skip the lock, and the
            // second check inside it stops two threads from creating two backends.
            return sharedBackend ?: synchronized(this) {
                sharedBackend ?: GoBackend(context.applicationContext).also { sharedBackend = it }
            }
        }
    }
}
