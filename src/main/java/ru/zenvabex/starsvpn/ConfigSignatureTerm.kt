/*
 * Builds a short signature string for a VpnConfig from its serverId and config field.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.VpnConfig

object ConfigSignatureTerm : (VpnConfig) -> CharSequence {
    /**
     * The result is serverId, a colon, then the hashCode of config; for example, serverId 7 with
     * hash 42 gives "7:42".
     */
    override fun invoke(config: VpnConfig): CharSequence = "${config.serverId}:${config.config.hashCode()}"
}
