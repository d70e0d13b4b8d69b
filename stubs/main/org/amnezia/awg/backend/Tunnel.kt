// Stand-in for AmneziaWG's tunnel library (org.amnezia.awg), which no registry serves:
// only the members that the app calls.
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, TOGGLE, UP }
}
