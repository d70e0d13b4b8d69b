/*
 * Binds one server to a shared callback, giving a card a no-argument handler.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.VpnServer

internal class ServerCardClick(
    private val onClick: (VpnServer) -> Unit,
    private val server: VpnServer,
) : () -> Unit {
    override fun invoke() {
        onClick(server)
    }
}
