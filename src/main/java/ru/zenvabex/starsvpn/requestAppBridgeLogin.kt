/*
 * Exchanges a bridge login code for auth tokens through the activity's api.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.AuthTokens

internal suspend fun MainActivity.requestAppBridgeLogin(code: String): AuthTokens = api.appBridgeLogin(code)
