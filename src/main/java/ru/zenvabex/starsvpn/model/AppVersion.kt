/*
 * Immutable release description: version code and name, APK URL, notes and a mandatory flag.
 */
package ru.zenvabex.starsvpn.model

data class AppVersion(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val mandatory: Boolean,
)
