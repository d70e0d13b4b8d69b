/*
 * Wraps a logout callback in a function object that runs it on each invoke.
 */
package ru.zenvabex.starsvpn

class BottomNavLogoutAction(
    private val onLogout: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onLogout()
    }
}
