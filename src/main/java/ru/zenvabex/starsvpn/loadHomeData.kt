/*
 * Loads the account and subscription for one token concurrently and returns them as a pair.
 */
package ru.zenvabex.starsvpn

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import ru.zenvabex.starsvpn.model.Account
import ru.zenvabex.starsvpn.model.Subscription

/**
 * coroutineScope waits for both requests; if either throws, the other is cancelled and the
 * exception reaches the caller.
 */
internal suspend fun MainActivity.loadHomeData(token: String): Pair<Account, Subscription> = coroutineScope {
    val account = async { requestAccount(token) }
    val subscription = async { requestSubscription(token) }
    account.await() to subscription.await()
}
