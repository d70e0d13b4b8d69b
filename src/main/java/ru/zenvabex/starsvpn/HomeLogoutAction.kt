package ru.zenvabex.starsvpn

/**
 * Logout goes through confirmation rather than happening on tap.
 */
private class HomeLogoutAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.confirmLogout()
    }
}
