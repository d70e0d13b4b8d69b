/*
 * Decides what a power tap does, checking an ongoing switch, then a live tunnel, then the
 * subscription.
 */
package ru.zenvabex.starsvpn

internal class PowerClickAction(
    private val activity: MainActivity,
    private val active: Boolean,
) : () -> Unit {
    override fun invoke() {
        // A non-blank connectionMotion blocks every action, including disconnect.
        if (activity.connectionMotion.isNotBlank()) {
            activity.toast("VPN уже переключается")
        } else if (activity.tunnel.isConnected()) {
            activity.disconnect()
        } else if (!active) {
            activity.toast("Подписка не активна")
        } else {
            activity.prepareAndConnect()
        }
    }
}
