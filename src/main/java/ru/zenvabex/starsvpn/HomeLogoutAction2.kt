/*
 * Private function object that forwards each invocation to the activity's confirmLogout.
 */
package ru.zenvabex.starsvpn

private class HomeLogoutAction2(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.confirmLogout()
    }
}
