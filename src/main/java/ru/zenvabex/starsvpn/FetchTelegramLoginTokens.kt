/*
 * Exchanges a Telegram login code for auth tokens through the activity's API.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.AuthTokens

internal suspend fun fetchTelegramLoginTokens(activity: MainActivity, code: String): AuthTokens =
    activity.api.telegramLoginComplete(code)
