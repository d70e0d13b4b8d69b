/*
 * Function object that forwards each invocation to the activity's confirmLogout.
 */
package ru.zenvabex.starsvpn

internal class HomeLogoutAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.confirmLogout()
    }
}
