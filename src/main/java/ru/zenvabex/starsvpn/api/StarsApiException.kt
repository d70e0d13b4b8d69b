/*
 * Carries the HTTP status of a failed API call as an IOException.
 */
package ru.zenvabex.starsvpn.api

import java.io.IOException

class StarsApiException(
    val statusCode: Int,
    message: String
) : IOException("HTTP $statusCode: $message")
