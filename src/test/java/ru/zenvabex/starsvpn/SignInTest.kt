package ru.zenvabex.starsvpn

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.net.URL
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.zenvabex.starsvpn.api.StarsApiClient

class SignInTest : AppTest() {
    /**
     * Fills the fields found by their hints and presses Войти.
     */
    private fun MainActivity.submit(login: String, password: String) {
        type("Логин", login)
        type("Пароль", password)
        click("Войти")
    }

    @Test
    fun `the right password signs in and loads home`() {
        val activity = launch()
        activity.submit("alice", "wonderland")
        waitFor("home") { "Нидерланды 1 · NL · up" in activity.texts() }
        assertTrue("alice\nalice@example.org" in activity.texts())
    }

    @Test
    fun `a wrong password or an empty field goes back to login with the reason`() {
        val activity = launch()
        activity.submit("alice", "wrong")
        waitFor("the reason") { activity.texts().any { it.startsWith("Не удалось войти: HTTP 401") } }
        // Empty fields are refused with a 401 as well, and no token is stored.
        activity.submit("", "")
        waitFor("the reason") { activity.texts().any { it.startsWith("Не удалось войти: HTTP 401") } }
        assertEquals(null, store.accessToken())
    }

    @Test
    fun `telegram login completes on return once the bot has confirmed it`() {
        // The controller is kept so the test can pause and resume the activity, as on a return
        // from Telegram.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.click("Войти через Telegram")
        waitFor("telegram") { shadowOf(activity).peekNextStartedActivity() != null }
        val link = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("tg", link.scheme)
        // The bot has not confirmed yet, so the server answers 409 and the code is kept for the
        // next resume.
        controller.pause().resume()
        waitFor("the pending reason") { activity.texts().any { it.contains("HTTP 409") } }
        // The start parameter of the tg link carries the challenge code. This request to the /bot
        // endpoint of StubApiServer confirms it for the account.
        URL("${server.baseUrl}/bot?code=${link.getQueryParameter("start")}&login=alice").readText()
        // The second resume retries the kept code and now signs in.
        controller.pause().resume()
        waitFor("home") { "alice\nalice@example.org" in activity.texts() }
    }

    @Test
    fun `telegram for 15 minutes tunnels only telegram until its time is up`() {
        val activity = launch()
        activity.click("Telegram на 15 минут")
        // Confirms the dialog that confirm() opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the tunnel") { ShadowToast.getTextOfLatestToast()?.startsWith("Telegram работает через VPN до") == true }
        assertTrue(activity.tunnel.isConnected())
        // GoBackend.upConfig holds the config last brought up, and its Interface section must name
        // only the Telegram package.
        val tunnelInterface = GoBackend.upConfig!!.sections.first { it.first == "Interface" }.second
        assertEquals("org.telegram.messenger", tunnelInterface["IncludedApplications"])
        // Advancing the main looper by 900 seconds fires the bootstrap timer.
        ShadowLooper.idleMainLooper(900, TimeUnit.SECONDS)
        waitFor("the disconnect") { !activity.tunnel.isConnected() }
    }

    @Test
    fun `a website link signs in, and a refused code stays on login`() {
        val tokens = StarsApiClient(server.baseUrl).login("alice", "wonderland")
        val page = URL(StarsApiClient(server.baseUrl).webLoginLink(tokens.accessToken)).readText()
        // The web login page carries the app link with its code.
        val link = Regex("starsvpn://auth\\?code=[^\"]+").find(page)!!.value
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val activity = controller.get()
        waitFor("home") { "alice\nalice@example.org" in activity.texts() }
        // The same code sent a second time is refused, so the activity stays on login and shows
        // the reason.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        waitFor("the reason") { activity.texts().any { it.startsWith("Не удалось войти с сайта: HTTP 401") } }
    }
}
