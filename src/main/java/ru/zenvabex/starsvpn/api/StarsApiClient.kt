/*
 * Turns a JSON-over-HTTP mobile API into blocking Kotlin calls that return model objects. Each
 * public method picks a path, an optional JSON payload and an optional bearer token, hands them to
 * the private request helper, and then copies named fields from the returned JSONObject into a
 * model; list responses go through mapObjects. request sends every call on one shared
 * OkHttpClient, throws StarsApiException on a non-2xx status, and treats a blank body as an empty
 * object. The AuthTokens returned by the login-style calls supply the access token for the other
 * calls and the refresh token for refresh and logout.
 */
package ru.zenvabex.starsvpn.api

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.zenvabex.starsvpn.model.Account
import ru.zenvabex.starsvpn.model.AppVersion
import ru.zenvabex.starsvpn.model.AuthTokens
import ru.zenvabex.starsvpn.model.Subscription
import ru.zenvabex.starsvpn.model.TelegramBootstrap
import ru.zenvabex.starsvpn.model.TelegramLoginChallenge
import ru.zenvabex.starsvpn.model.VpnConfig
import ru.zenvabex.starsvpn.model.VpnServer

/**
 * The base URL has one trailing slash trimmed in request, so a base ending in "/" and one without
 * it build the same URLs.
 */
class StarsApiClient(
    private val baseUrl: String = "https://mobile-api.example"
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client serves every call; callTimeout caps the whole exchange at 12 seconds, including
     * reading the body, even when connect and read each stay within their own limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    fun login(login: String, password: String): AuthTokens {
        val json = request(
            path = "/api/mobile/v1/auth/login",
            method = "POST",
            payload = JSONObject()
                .put("login", login)
                .put("password", password)
        )
        // getString throws JSONException, which is not an IOException, if either token is missing
        // from a successful response.
        return AuthTokens(json.getString("accessToken"), json.getString("refreshToken"))
    }

    fun refresh(refreshToken: String): AuthTokens {
        val json = request(
            path = "/api/mobile/v1/auth/refresh",
            method = "POST",
            payload = JSONObject().put("refreshToken", refreshToken)
        )
        return AuthTokens(json.getString("accessToken"), json.getString("refreshToken"))
    }

    /**
     * The response body is discarded; only a non-2xx status surfaces, as StarsApiException.
     */
    fun logout(refreshToken: String) {
        request(
            path = "/api/mobile/v1/auth/logout",
            method = "POST",
            payload = JSONObject().put("refreshToken", refreshToken)
        )
    }

    /**
     * No payload is passed, but because the method is POST, request still sends "{}" as the body.
     */
    fun telegramLoginStart(): TelegramLoginChallenge {
        val json = request(
            path = "/api/mobile/v1/auth/telegram/start",
            method = "POST"
        )
        return TelegramLoginChallenge(
            code = json.getString("code"),
            botUrl = json.getString("botUrl"),
            telegramUrl = json.getString("telegramUrl")
        )
    }

    fun telegramLoginComplete(code: String): AuthTokens {
        val json = request(
            path = "/api/mobile/v1/auth/telegram/complete",
            method = "POST",
            payload = JSONObject().put("code", code)
        )
        return AuthTokens(json.getString("accessToken"), json.getString("refreshToken"))
    }

    fun appBridgeLogin(code: String): AuthTokens {
        val json = request(
            path = "/api/mobile/v1/auth/app/complete",
            method = "POST",
            payload = JSONObject().put("code", code)
        )
        return AuthTokens(json.getString("accessToken"), json.getString("refreshToken"))
    }

    /**
     * The access token goes only in the Authorization header; the result is the "url" field of the
     * response.
     */
    fun webLoginLink(accessToken: String): String {
        return request(
            path = "/api/mobile/v1/auth/web-link",
            method = "POST",
            accessToken = accessToken
        ).getString("url")
    }

    fun me(accessToken: String): Account {
        val json = request(
            path = "/api/mobile/v1/me",
            method = "GET",
            accessToken = accessToken
        )
        // An absent key or an explicit JSON null gives null, and blank is mapped to null.
        return Account(
            id = json.getString("id"),
            login = json.getString("login"),
            email = if (json.isNull("email")) null else json.optString("email").takeIf { it.isNotBlank() },
            supportUrl = json.getString("supportUrl")
        )
    }

    fun subscription(accessToken: String): Subscription {
        val json = request(
            path = "/api/mobile/v1/subscription",
            method = "GET",
            accessToken = accessToken
        )
        // daysLeft is null when the key is absent or JSON null; otherwise getInt throws if the
        // value can't be read as a number.
        return Subscription(
            status = json.getString("status"),
            active = json.getBoolean("active"),
            expiresAt = if (json.isNull("expiresAt")) null else json.optString("expiresAt").takeIf { it.isNotBlank() },
            daysLeft = if (json.isNull("daysLeft")) null else json.getInt("daysLeft")
        )
    }

    fun servers(): List<VpnServer> {
        val json = request(
            path = "/api/mobile/v1/servers",
            method = "GET"
        )
        // id and label are required, but optString turns a missing country, endpoint or status
        // into "", so those fields are never null.
        return json.getJSONArray("servers").mapObjects {
            VpnServer(
                id = it.getString("id"),
                label = it.getString("label"),
                country = it.optString("country"),
                endpoint = it.optString("endpoint"),
                status = it.optString("status")
            )
        }
    }

    /**
     * Only the status matters here: a 2xx response returns normally, whatever its body.
     */
    fun sync(accessToken: String) {
        request(
            path = "/api/mobile/v1/vpn/sync",
            method = "POST",
            accessToken = accessToken
        )
    }

    fun telegramBootstrap(deviceId: String): TelegramBootstrap {
        val json = request(
            path = "/api/mobile/v1/bootstrap/telegram",
            method = "POST",
            payload = JSONObject()
                .put("deviceId", deviceId)
                .put("platform", "android")
        )
        // ttlSeconds falls back to 900 when the key is missing or not numeric; every other field
        // except country must be present.
        return TelegramBootstrap(
            serverId = json.getString("serverId"),
            label = json.getString("label"),
            country = json.optString("country"),
            config = json.getString("config"),
            expiresAt = json.getString("expiresAt"),
            ttlSeconds = json.optInt("ttlSeconds", 900)
        )
    }

    fun configs(accessToken: String): List<VpnConfig> {
        val json = request(
            path = "/api/mobile/v1/vpn/configs",
            method = "GET",
            accessToken = accessToken
        )
        return json.getJSONArray("configs").mapObjects {
            VpnConfig(
                serverId = it.getString("serverId"),
                label = it.getString("label"),
                country = it.optString("country"),
                config = it.getString("config")
            )
        }
    }

    fun appVersion(): AppVersion {
        // The current time in the query string makes each URL unique, so an HTTP cache can't
        // answer with an older copy of the file.
        val json = request(
            path = "/download/android-version.json?_=" + System.currentTimeMillis(),
            method = "GET"
        )
        // Every field uses opt*, so an empty response still parses: version code 0, empty strings
        // and mandatory false.
        return AppVersion(
            latestVersionCode = json.optInt("latestVersionCode"),
            latestVersionName = json.optString("latestVersionName"),
            apkUrl = json.optString("apkUrl"),
            releaseNotes = json.optString("releaseNotes"),
            mandatory = json.optBoolean("mandatory", false)
        )
    }

    private fun request(
        path: String,
        method: String,
        payload: JSONObject? = null,
        accessToken: String? = null
    ): JSONObject {
        // Methods that need a body get an empty JSON object when no payload is given
        val body = when {
            payload != null -> payload.toString().toRequestBody(jsonMediaType)
            // OkHttp's Request.Builder.method rejects POST, PUT or PATCH with a null body, so this
            // branch keeps calls like telegramLoginStart from failing before they are sent.
            method.requiresRequestBody() -> "{}".toRequestBody(jsonMediaType)
            else -> null
        }

        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .method(method, body)
            .header("Accept", "application/json")
            .apply {
                if (accessToken != null) {
                    header("Authorization", "Bearer $accessToken")
                }
            }
            .build()

        // execute blocks the calling thread until the response or a timeout, and use closes the
        // response even when an exception is thrown.
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // With an empty error body the status text is used instead, e.g. a 401 with no
                // body gives "HTTP 401: Unauthorized" when the server sends that reason phrase.
                throw StarsApiException(response.code, responseText.ifBlank { response.message })
            }

            // A non-blank body that is not a JSON object, such as a top-level array, makes the
            // JSONObject constructor throw JSONException.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        }
    }
}

private fun String.requiresRequestBody(): Boolean {
    // The check ignores case, so "post" counts as POST.
    return uppercase() in setOf("POST", "PUT", "PATCH")
}

/**
 * Keeps element order; getJSONObject throws if any element is not an object.
 */
private inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    val result = ArrayList<T>(length())
    for (index in 0 until length()) {
        result += transform(getJSONObject(index))
    }
    return result
}
