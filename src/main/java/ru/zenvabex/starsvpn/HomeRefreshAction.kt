/*
 * On each invocation it shows a toast, runs a manual update check, then refreshes home data.
 */
package ru.zenvabex.starsvpn

internal class HomeRefreshAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.toast("Обновляю данные")
        activity.checkForAppUpdate(manual = true)
        activity.loadHome(refresh = true)
    }
}
