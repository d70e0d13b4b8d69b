/*
 * Immutable value holding a code string alongside two URL strings.
 */
package ru.zenvabex.starsvpn.model

data class TelegramLoginChallenge(
    val code: String,
    val botUrl: String,
    val telegramUrl: String,
)
