/*
 * Fetches the subscription for a token through the activity's api.
 */
package ru.zenvabex.starsvpn

import ru.zenvabex.starsvpn.model.Subscription

suspend fun MainActivity.requestSubscription(token: String): Subscription = api.subscription(token)
