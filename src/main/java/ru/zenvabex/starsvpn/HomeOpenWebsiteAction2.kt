/*
 * Private function object that forwards each invocation to the activity's openWebsite.
 */
package ru.zenvabex.starsvpn

private class HomeOpenWebsiteAction2(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openWebsite()
    }
}
