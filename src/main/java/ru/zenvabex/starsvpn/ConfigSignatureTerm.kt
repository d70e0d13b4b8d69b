package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.VpnConfig

object ConfigSignatureTerm : (VpnConfig) -> CharSequence {
    /**
     * Server id 7 with config hash 12345 gives "7:12345"; distinct configs may collide.
     */
    override fun invoke(it: VpnConfig): CharSequence = "${it.serverId}:${it.config.hashCode()}"
}
