// Stand-in for the app's API server, which can't be had here: every path that StarsApiClient
// calls, on 127.0.0.1 at a free port, with users and servers from stubs/api-data.json and all
// other state in memory. The JDK's server runs one request at a time, so plain maps do.
package ru.zenvabex.starsvpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer(dataFile: File = File("stubs/api-data.json")) : AutoCloseable {
    /** Read on each request. */
    var versionFile = File("stubs/android-version.json")

    private class User(val login: String, val password: String, val email: String?, val paidUntil: LocalDate?)
    private class Failure(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    private val users = data.getJSONArray("users").objects().map {
        User(it.getString("login"), it.getString("password"), it.optString("email").ifBlank { null }, it.optString("paidUntil").ifBlank { null }?.let(LocalDate::parse))
    }
    private val servers = data.getJSONArray("servers").objects()
    private val accessTokens = HashMap<String, String>() // access token to login
    private val refreshTokens = HashMap<String, String>() // refresh token to its access token
    private val configs = HashMap<String, LinkedHashMap<String, JSONObject>>() // login to server id to config
    private val challenges = HashMap<String, String?>() // Telegram code to the login that confirmed it
    private val bridgeCodes = HashMap<String, String>() // app-bridge code to login
    private val tickets = HashMap<String, String>() // web ticket to login
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            val (status, body) = try {
                200 to route(exchange)
            } catch (e: Failure) {
                e.status to e.message.orEmpty()
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/html; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun route(exchange: HttpExchange): String {
        val path = exchange.requestURI.path.removePrefix("/api/mobile/v1")
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val input = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        return when (path) {
            "/auth/login" -> users.find { it.login == input.optString("login") && it.password == input.optString("password") }
                ?.let { issueTokens(it.login) } ?: fail(401, "Неверный логин или пароль")
            "/auth/refresh" -> refreshTokens.remove(input.optString("refreshToken"))
                ?.let { issueTokens(accessTokens.remove(it)!!) } ?: fail(401, "Сессия недействительна")
            "/auth/logout" -> {
                refreshTokens.remove(input.optString("refreshToken"))?.let(accessTokens::remove)
                JSONObject()
            }
            "/me" -> user(exchange).let {
                JSONObject().put("id", it.login).put("login", it.login).put("email", it.email).put("supportUrl", data.getString("supportUrl"))
            }
            "/subscription" -> user(exchange).let {
                // A user who never paid has no subscription dates: both are sent as JSON null.
                val daysLeft = it.paidUntil?.let { until -> ChronoUnit.DAYS.between(LocalDate.now(), until) }
                JSONObject().put("status", if (daysLeft == null) "inactive" else if (daysLeft >= 0) "active" else "expired")
                    .put("active", daysLeft != null && daysLeft >= 0).put("expiresAt", it.paidUntil?.toString() ?: JSONObject.NULL)
                    .put("daysLeft", daysLeft?.coerceAtLeast(0) ?: JSONObject.NULL)
            }
            "/vpn/sync" -> {
                val user = user(exchange)
                if (user.paidUntil == null || user.paidUntil < LocalDate.now()) fail(403, "Подписка не активна")
                // Configs of servers still up keep their keys; each newly up server gets one.
                val own = configs.getOrPut(user.login) { LinkedHashMap() }
                val up = servers.filter { it.optString("status") == "up" }
                own.keys.retainAll(up.map { it.getString("id") }.toSet())
                up.forEach { server -> own.getOrPut(server.getString("id")) { serverConfig(server) } }
                JSONObject()
            }
            "/vpn/configs" -> JSONObject().put("configs", JSONArray(configs[user(exchange).login].orEmpty().values))
            "/auth/web-link" -> {
                val ticket = newCode()
                tickets[ticket] = user(exchange).login
                JSONObject().put("url", "$baseUrl/web?ticket=$ticket")
            }
            "/web" -> {
                val login = tickets.remove(query["ticket"]) ?: fail(404, "Ссылка устарела")
                val code = newCode()
                bridgeCodes[code] = login
                "<a href=\"starsvpn://auth?code=$code\">Открыть приложение</a>"
            }
            "/servers" -> JSONObject().put("servers", JSONArray(servers))
            "/auth/telegram/start" -> {
                val code = newCode()
                challenges[code] = null
                JSONObject().put("code", code).put("botUrl", "$baseUrl/bot?code=$code")
                    .put("telegramUrl", "tg://resolve?domain=example_login_bot&start=$code")
            }
            // Stands in for the bot: opening botUrl with &login=USER confirms the challenge.
            "/bot" -> {
                val code = query["code"].orEmpty()
                val login = users.find { it.login == query["login"] }?.login ?: fail(404, "Нет такого пользователя")
                if (code !in challenges) fail(404, "Вход не найден")
                challenges[code] = login
                "Вход подтверждён для $login"
            }
            "/auth/telegram/complete" -> {
                val code = input.optString("code")
                if (code !in challenges) fail(404, "Вход не найден")
                val login = challenges[code] ?: fail(409, "Вход ещё не подтверждён в боте")
                challenges.remove(code)
                issueTokens(login)
            }
            "/auth/app/complete" -> bridgeCodes.remove(input.optString("code"))?.let(::issueTokens) ?: fail(401, "Код входа недействителен")
            "/bootstrap/telegram" -> {
                if (input.optString("deviceId").isBlank()) fail(400, "Нет deviceId")
                val server = servers.firstOrNull { it.optString("status") == "up" } ?: fail(503, "Нет доступных серверов")
                serverConfig(server).put("expiresAt", Instant.now().plusSeconds(900).toString()).put("ttlSeconds", 900)
            }
            "/download/android-version.json" -> versionFile.readText()
            else -> fail(404, "Не найдено")
        }.toString()
    }

    private fun user(exchange: HttpExchange): User {
        val login = accessTokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: fail(401, "Нужен вход")
        return users.first { it.login == login }
    }

    private fun issueTokens(login: String): JSONObject {
        val access = newCode()
        val refresh = newCode()
        accessTokens[access] = login
        refreshTokens[refresh] = access
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
    }

    private fun serverConfig(server: JSONObject): JSONObject {
        val config = """
            [Interface]
            PrivateKey = ${newKey()}
            Address = 10.8.${random.nextInt(256)}.${random.nextInt(2, 255)}/32

            [Peer]
            PublicKey = ${newKey()}
            Endpoint = ${server.getString("endpoint")}
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        return JSONObject().put("serverId", server.getString("id")).put("label", server.getString("label"))
            .put("country", server.getString("country")).put("config", config)
    }

    private fun newKey() = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun newCode() = UUID.randomUUID().toString()

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
}
