/*
 * Sends the password login on the IO dispatcher, then saves the tokens and switches to home on the
 * caller's context.
 */
package ru.zenvabex.starsvpn

import android.widget.EditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitLogin(activity: MainActivity, login: EditText, password: EditText) {
    try {
        val tokens = withContext(Dispatchers.IO) {
            activity.api.login(login.text.toString(), password.text.toString())
        }
        activity.store.saveTokens(tokens)
        activity.showHome(fromLogin = true)
        activity.loadHome()
    } catch (e: Exception) {
        activity.showLogin("Не удалось войти: ${e.message}")
    }
}
