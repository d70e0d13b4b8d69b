/*
 * Sends a refresh token to the api's logout call and returns nothing to the caller.
 */
package ru.zenvabex.starsvpn

internal suspend fun MainActivity.requestLogout(refreshToken: String) {
    api.logout(refreshToken)
}
