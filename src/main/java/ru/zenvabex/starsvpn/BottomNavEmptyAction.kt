/*
 * A singleton callback whose invoke does nothing when called.
 */
package ru.zenvabex.starsvpn

object BottomNavEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
