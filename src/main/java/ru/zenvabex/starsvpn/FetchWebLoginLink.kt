/*
 * Requests a web login link for the given token from the activity's API.
 */
package ru.zenvabex.starsvpn

internal suspend fun fetchWebLoginLink(activity: MainActivity, token: String): String =
    activity.api.webLoginLink(token)
