/*
 * Function object that forwards each invocation to the activity's openWebsite.
 */
package ru.zenvabex.starsvpn

internal class LoginOpenWebsiteAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openWebsite()
    }
}
