/*
 * Wraps a website callback in a function object that runs it on each invoke.
 */
package ru.zenvabex.starsvpn

class BottomNavWebsiteAction(
    private val onWebsite: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onWebsite()
    }
}
