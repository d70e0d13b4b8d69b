/*
 * Immutable value holding an account's id, login, support URL and an email that may be null.
 */
package ru.zenvabex.starsvpn.model

data class Account(
    val id: String,
    val login: String,
    val email: String?,
    val supportUrl: String,
)
