/*
 * Drives MainActivity under Robolectric against the test's local server to check three flows:
 * opening the website, logging out and a forced update. Each test launches the screen, clicks
 * buttons by their visible text and waits for the result. It then checks what was started, shown
 * or kept in the store. Each call to opened uses up one started intent, so the login screen and
 * the home screen read separate links.
 */
package ru.zenvabex.starsvpn

import android.app.AlertDialog
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.zenvabex.starsvpn.api.StarsApiClient
import ru.zenvabex.starsvpn.api.StarsApiException

class WebsiteLogoutUpdateTest : AppTest() {
    private fun MainActivity.opened(): String {
        waitFor("a link") { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity.dataString!!
    }

    @Test
    fun `the website opens with a one-time link when signed in, else at the API's address`() {
        val login = launch()
        login.click("Открыть сайт")
        assertEquals(server.baseUrl, login.opened())
        signedIn()
        val home = launch()
        home.click("Сайт")
        // This is only a prefix check, because the ticket differs on every request.
        assertTrue(home.opened().startsWith("${server.baseUrl}/web?ticket="))
    }

    @Test
    fun `logout asks first, then ends the session and keeps the install id`() {
        signedIn()
        val refreshToken = store.refreshToken()!!
        val installId = store.installId()
        val activity = launch()
        activity.click("Выйти")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the dialog to close") { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // Without this pause and the idle main looper, a logout left running after the cancel
        // could clear the token only after the check below, and that check would pass too early.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(refreshToken, store.refreshToken())
        activity.click("Выйти")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("login") { "Войти" in activity.texts() }
        assertEquals(null, store.accessToken())
        assertEquals(installId, store.installId())
        // The old refresh token must now be refused, so logout ended the session on the server and
        // not only in the store.
        assertThrows(StarsApiException::class.java) { StarsApiClient(server.baseUrl).refresh(refreshToken) }
    }

    @Test
    fun `a mandatory update can't be dismissed, and its button opens the apk`() {
        server.versionFile = File.createTempFile("version", ".json").apply {
            // The file is written before launch so that the update check sees it when the screen
            // opens.
            writeText("""{"latestVersionCode": 15, "latestVersionName": "0.1.14", "apkUrl": "https://vpn-api.example/app.apk", "mandatory": true}""")
        }
        val activity = launch()
        waitFor("the update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Доступна версия 0.1.14", shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("https://vpn-api.example/app.apk", activity.opened())
        // The button opens the APK but the dialog stays up, so the user can't get past a mandatory
        // update.
        assertTrue(dialog.isShowing)
    }
}
