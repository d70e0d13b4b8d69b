/*
 * Wraps a refresh callback in a function object that runs it on each invoke.
 */
package ru.zenvabex.starsvpn

class BottomNavRefreshAction(
    private val onRefresh: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRefresh()
    }
}
