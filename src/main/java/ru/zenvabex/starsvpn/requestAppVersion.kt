package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.AppVersion

/**
 * Any api failure propagates uncaught to the suspending caller.
 */
internal suspend fun MainActivity.requestAppVersion(): AppVersion = api.appVersion()
