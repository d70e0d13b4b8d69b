package ru.zenvabex.starsvpn.tunnel;

/**
 * Resource identifiers of the tunnel module.
 */
public final class R {

    private R() {
        // cannot be instantiated
    }

}
