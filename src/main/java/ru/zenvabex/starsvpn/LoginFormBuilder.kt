/*
 * Fills a form panel with the login and password fields, the submit button and two Telegram
 * buttons, appended in that order.
 */
package ru.zenvabex.starsvpn

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

internal class LoginFormBuilder(
    private val activity: MainActivity,
    private val login: EditText,
    private val password: EditText,
    private val submit: Button,
) : (LinearLayout) -> Unit {
    override fun invoke(formPanel: LinearLayout) {
        activity.addItem(formPanel, activity.field("Логин", login))
        activity.addItem(formPanel, activity.field("Пароль", password))
        activity.addItem(formPanel, submit)
        // The lambdas only wrap startTelegramLogin and confirmTelegramBootstrap, so neither runs
        // while the form is being built.
        activity.addItem(formPanel, activity.telegramButton("Войти через Telegram") { activity.startTelegramLogin() })
        activity.addItem(formPanel, activity.bootstrapButton("Telegram на 15 минут") { activity.confirmTelegramBootstrap() })
    }
}
