/*
 * Checks the home screen against the accounts and servers that StubApiServer serves. It covers
 * drawing, refresh, inactive subscriptions, token renewal, deferred connection, and the power
 * button with its permission and restart paths. home() launches with stored tokens and waits for
 * the first server card, which only a finished loadHome draws.
 */
package ru.zenvabex.starsvpn

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.zenvabex.starsvpn.model.AuthTokens

class HomeTest : AppTest() {
    /**
     * A card reads label · country · status, as built in showHome.
     */
    private val netherlands = "Нидерланды 1 · NL · up"

    private fun home(): MainActivity = launch().also { activity -> waitFor("home") { netherlands in activity.texts() } }

    @Test
    fun `home shows the account, the subscription and the servers, with configs stored`() {
        signedIn()
        val texts = home().texts()
        assertTrue(texts.containsAll(listOf("alice\nalice@example.org", "VPN выключен", "Финляндия 1 · FI · down", "Поддержка")))
        // The days left vary, so only the prefix is compared.
        assertTrue(texts.any { it.startsWith("Подписка: active, до 2099-12-31, осталось дней: ") })
        assertEquals(listOf("nl-1", "de-1"), store.configs().map { it.serverId })
    }

    @Test
    fun `refresh reloads and checks for an update`() {
        signedIn()
        home().click("Обновить")
        // The refresh toast appears at once; the update check's toast follows when its request
        // returns.
        assertEquals("Обновляю данные", ShadowToast.getTextOfLatestToast())
        waitFor("the update check") { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }
    }

    @Test
    fun `an inactive subscription has no configs, and neither power nor a server connects`() {
        signedIn("bob", "builder")
        val activity = home()
        assertTrue(activity.texts().any { it.startsWith("Подписка: expired") })
        activity.click("VPN выключен")
        // While the subscription is inactive, both the power button and a server card refuse with
        // this toast.
        assertEquals("Подписка не активна", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        activity.click(netherlands)
        assertEquals("Подписка не активна", ShadowToast.getTextOfLatestToast())
        // The selection is saved even though nothing connects.
        assertEquals("nl-1", store.selectedServerId())
        assertTrue(store.configs().isEmpty())
        assertFalse(activity.tunnel.isConnected())
    }

    @Test
    fun `a subscription never paid shows no dates`() {
        signedIn("carol", "christmas")
        assertTrue("Подписка: inactive" in home().texts())
    }

    @Test
    fun `an expired access token is renewed once, and a refused renewal ends the session`() {
        signedIn()
        // The access token is refused but the refresh token is valid, so loadHome refreshes once
        // and saves a new access token.
        store.saveTokens(AuthTokens("expired", store.refreshToken()!!))
        val activity = home()
        assertNotEquals("expired", store.accessToken())
        // Now the refresh token is refused as well, so loadHome signs out.
        store.saveTokens(AuthTokens("expired", "expired"))
        activity.loadHome()
        waitFor("login") { "Сессия истекла, войдите снова" in activity.texts() }
        assertEquals(null, store.accessToken())
    }

    @Test
    fun `a server chosen before its config is there connects once it is loaded`() {
        signedIn()
        val activity = home()
        // Without the de-1 config in memory, the click cannot connect at once. The test expects
        // the choice to wait and then connect once a load brings the config back.
        activity.configs = activity.configs.filter { it.serverId != "de-1" }
        activity.click("Германия 1 · DE · up")
        waitFor("the connection") { "VPN включён" in activity.texts() }
        assertEquals("de-1", store.lastConnectedServerId())
        assertTrue("✓ Германия 1 · DE · up" in activity.texts())
        assertFalse(activity.pendingAutoConnect)
    }

    @Test
    fun `power asks for the VPN permission, connects, disconnects, and start connects again`() {
        signedIn()
        // A non-null prepare result means the permission must be asked for.
        ShadowVpnService.setPrepareResult(Intent())
        val activity = home()
        activity.click("VPN выключен")
        // Answers the permission dialog with RESULT_OK, which runs the stored action.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor("the connection") { "VPN включён" in activity.texts() }
        assertTrue(store.vpnConnected())
        assertEquals("nl-1", store.lastConnectedServerId())
        activity.click("VPN включён")
        waitFor("the disconnection") { "VPN выключен" in activity.texts() }
        assertFalse(store.vpnConnected())

        // A stored connected flag with the tunnel down makes onCreate reconnect the last server.
        store.saveVpnConnected(true)
        ShadowVpnService.setPrepareResult(null)
        val restarted = launch()
        waitFor("the reconnection") { restarted.tunnel.isConnected() && store.vpnConnected() }
    }
}
