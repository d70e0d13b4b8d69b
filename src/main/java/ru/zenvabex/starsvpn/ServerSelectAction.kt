/*
 * Handles a server pick by storing and persisting the choice, then either connecting or refreshing
 * with auto-connect pending.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.VpnServer

internal class ServerSelectAction(
    private val activity: MainActivity,
    private val active: Boolean,
) : (VpnServer) -> Unit {
    override fun invoke(server: VpnServer) {
        activity.selectedServerId = server.id
        activity.store.saveSelectedServerId(server.id)
        // The selection is saved even without an active subscription; only the connect step is
        // skipped.
        if (active) {
            if (activity.configs.any { config -> config.serverId == server.id }) {
                activity.prepareAndConnect()
            } else {
                // The flag is set before loadHome, so it is already true when the refresh begins.
                activity.pendingAutoConnect = true
                activity.toast("Готовлю сервер ${server.label}")
                activity.loadHome(refresh = true)
            }
        } else {
            activity.toast("Подписка не активна")
        }
    }
}
