/*
 * Keeps the app's session and VPN data in one encrypted preferences file: tokens, the selected and
 * last connected server ids, the account, the subscription, a connected flag, an install id and
 * the list of VPN configs. Structured objects are turned into JSON strings on save and rebuilt on
 * read. On read, a missing key gives null or an empty list, and an unparseable account or
 * subscription gives null. Every write goes through apply().
 */
package ru.zenvabex.starsvpn.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import ru.zenvabex.starsvpn.model.Account
import ru.zenvabex.starsvpn.model.AuthTokens
import ru.zenvabex.starsvpn.model.Subscription
import ru.zenvabex.starsvpn.model.VpnConfig
import java.util.UUID

class SecureStore(context: Context) {
    /**
     * The master key lives in the Android keystore and uses AES-256-GCM; the preferences file
     * below cannot be decrypted without it.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES-256-SIV, so lookups by name still work,
     * while values are encrypted with AES-256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "starsvpn_secure",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Both tokens go through one editor so they are committed together; apply() updates memory at
     * once and writes to disk in the background.
     */
    fun saveTokens(tokens: AuthTokens) {
        prefs.edit()
            .putString("accessToken", tokens.accessToken)
            .putString("refreshToken", tokens.refreshToken)
            .apply()
    }

    fun accessToken(): String? = prefs.getString("accessToken", null)
    fun refreshToken(): String? = prefs.getString("refreshToken", null)
    fun saveSelectedServerId(serverId: String) {
        prefs.edit().putString("selectedServerId", serverId).apply()
    }

    fun selectedServerId(): String? = prefs.getString("selectedServerId", null)
    fun saveLastConnectedServerId(serverId: String) {
        prefs.edit().putString("lastConnectedServerId", serverId).apply()
    }

    fun lastConnectedServerId(): String? = prefs.getString("lastConnectedServerId", null)

    fun saveAccount(account: Account) {
        // A null email is stored as JSON null rather than left out, and account() reads that back
        // as null.
        val value = JSONObject()
            .put("id", account.id)
            .put("login", account.login)
            .put("email", account.email ?: JSONObject.NULL)
            .put("supportUrl", account.supportUrl)
        prefs.edit().putString("account", value.toString()).apply()
    }

    fun account(): Account? {
        return runCatching {
            // runCatching is inline, so this return leaves account() directly with null when
            // nothing was saved.
            val raw = prefs.getString("account", null) ?: return null
            val value = JSONObject(raw)
            Account(
                id = value.getString("id"),
                login = value.getString("login"),
                email = if (value.isNull("email")) null else value.optString("email").ifBlank { null },
                supportUrl = value.optString("supportUrl").ifBlank { "https://t.me/example_helpdesk" },
            )
        }.getOrNull()
    }

    fun saveSubscription(subscription: Subscription) {
        val value = JSONObject()
            .put("status", subscription.status)
            .put("active", subscription.active)
            .put("expiresAt", subscription.expiresAt ?: JSONObject.NULL)
            .put("daysLeft", subscription.daysLeft ?: JSONObject.NULL)
        prefs.edit().putString("subscription", value.toString()).apply()
    }

    fun subscription(): Subscription? {
        return runCatching {
            val raw = prefs.getString("subscription", null) ?: return null
            val value = JSONObject(raw)
            // Unlike account(), no field here is required, so an object with missing keys still
            // gives a Subscription with status "inactive" and active false.
            Subscription(
                status = value.optString("status").ifBlank { "inactive" },
                active = value.optBoolean("active", false),
                expiresAt = if (value.isNull("expiresAt")) null else value.optString("expiresAt").ifBlank { null },
                daysLeft = if (value.isNull("daysLeft")) null else value.optInt("daysLeft"),
            )
        }.getOrNull()
    }

    fun saveVpnConnected(connected: Boolean) {
        prefs.edit().putBoolean("vpnConnected", connected).apply()
    }

    fun vpnConnected(): Boolean = prefs.getBoolean("vpnConnected", false)

    fun installId(): String {
        val current = prefs.getString("installId", null)
        // A stored id that is blank is treated like a missing one and replaced.
        if (!current.isNullOrBlank()) return current

        // The first call creates and saves a random UUID, so every later call returns that same
        // value.
        val next = UUID.randomUUID().toString()
        prefs.edit().putString("installId", next).apply()
        return next
    }

    fun saveConfigs(configs: List<VpnConfig>) {
        val array = JSONArray()
        configs.forEach { config ->
            array.put(
                JSONObject()
                    .put("serverId", config.serverId)
                    .put("label", config.label)
                    .put("country", config.country)
                    .put("config", config.config)
            )
        }
        prefs.edit().putString("configs", array.toString()).apply()
    }

    fun configs(): List<VpnConfig> {
        return runCatching {
            // An absent key returns an empty list without touching the store; only a parse failure
            // removes the key, below.
            val raw = prefs.getString("configs", null) ?: return emptyList()
            val array = JSONArray(raw)
            // One bad element, such as an entry with no config string, fails the whole list and
            // not just that entry; a missing country becomes an empty string.
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                VpnConfig(
                    serverId = item.getString("serverId"),
                    label = item.getString("label"),
                    country = item.optString("country"),
                    config = item.getString("config"),
                )
            }
        }.getOrElse {
            // Unreadable stored configs are dropped so the next read starts clean.
            prefs.edit().remove("configs").apply()
            emptyList()
        }
    }

    fun clear() {
        // The install id is read, or created, first and written back in the same edit, so it
        // survives the wipe while tokens, account, subscription and configs are removed.
        val installId = installId()
        prefs.edit().clear().putString("installId", installId).apply()
    }
}
