/*
 * Checks three rules directly: how an API error reply is reported, that unreadable stored configs
 * are discarded, and where withIncludedApplications puts its line.
 */
package ru.zenvabex.starsvpn

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.zenvabex.starsvpn.api.StarsApiClient
import ru.zenvabex.starsvpn.api.StarsApiException
import ru.zenvabex.starsvpn.vpn.withIncludedApplications

/**
 * The rules of api/, storage/ and vpn/ that the jobs rest on.
 */
class RulesTest : AppTest() {
    @Test
    fun `an error reply surfaces as StarsApiException with its status and body`() {
        // An unknown access token gets a 401 from StubApiServer.
        val error = assertThrows(StarsApiException::class.java) { StarsApiClient(server.baseUrl).me("unknown") }
        assertEquals(401, error.statusCode)
        assertEquals("HTTP 401: Нужен вход", error.message)
    }

    @Test
    fun `unreadable stored configs read as none and are dropped`() {
        val context = RuntimeEnvironment.getApplication()
        val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Opens the encrypted preferences file directly, so that a malformed value can be planted
        // under the configs key.
        val prefs = EncryptedSharedPreferences.create(
            context, "starsvpn_secure", masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // The entry has only serverId and label, and store.configs() must treat it as unreadable.
        prefs.edit().putString("configs", """[{"serverId": "nl-1", "label": "Нидерланды 1"}]""").commit()
        assertTrue(store.configs().isEmpty())
        // Reading the value also removes it.
        assertFalse(prefs.contains("configs"))
    }

    @Test
    fun `IncludedApplications ends the Interface section, unless a rule is there`() {
        // CRLF line endings and a blank line before [Peer]. The output uses "\n", places the rule
        // before the blank line, and sorts the packages.
        val config = "[Interface]\r\nAddress = 10.8.0.2/32\r\n\r\n[Peer]\r\nEndpoint = nl-1.vpn.example:51820"
        assertEquals(
            "[Interface]\nAddress = 10.8.0.2/32\nIncludedApplications = a.app, b.app\n\n[Peer]\nEndpoint = nl-1.vpn.example:51820",
            config.withIncludedApplications(setOf("b.app", "a.app"))
        )
        val excluding = "[Interface]\nExcludedApplications = c.app"
        // An existing ExcludedApplications rule leaves the text unchanged.
        assertEquals(excluding, excluding.withIncludedApplications(setOf("a.app")))
    }
}
