package ru.zenvabex.starsvpn.model

/**
 * Both tokens are non-null; they are saved and replaced together.
 */
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
)
