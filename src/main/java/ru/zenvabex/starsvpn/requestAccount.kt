/*
 * Fetches the account for a token through the activity's api.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.Account

suspend fun MainActivity.requestAccount(token: String): Account = api.me(token)
