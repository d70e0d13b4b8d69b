/*
 * Checks which screen a start shows with and without stored tokens, and that cached data stays
 * when the first load fails.
 */
package ru.zenvabex.starsvpn

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.zenvabex.starsvpn.model.Account

class StartTest : AppTest() {
    @Test
    fun `without tokens the login screen shows`() {
        val texts = launch().texts()
        assertTrue(texts.containsAll(listOf("Войти", "Войти через Telegram", "Telegram на 15 минут", "Открыть сайт")))
    }

    @Test
    fun `with tokens home shows the stored data, which stays when the load fails`() {
        signedIn()
        // This stored account differs from the server's, so the screen can show it only from the
        // store.
        store.saveAccount(Account("1", "stored-alice", "stored@example.org", "https://t.me/example_helpdesk"))
        // With the server closed, loadHome fails and only toasts, which keeps the stored account
        // on screen.
        server.close()
        val activity = launch()
        waitFor("the failed load") { ShadowToast.getTextOfLatestToast()?.startsWith("Не удалось загрузить данные") == true }
        assertTrue(activity.texts().contains("stored-alice\nstored@example.org"))
    }
}
