package ru.zenvabex.starsvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.amnezia.awg.backend.Tunnel

import ru.zenvabex.starsvpn.api.StarsApiClient
import ru.zenvabex.starsvpn.api.StarsApiException
import ru.zenvabex.starsvpn.model.AuthTokens
import ru.zenvabex.starsvpn.model.VpnConfig
import ru.zenvabex.starsvpn.model.VpnServer
import ru.zenvabex.starsvpn.storage.SecureStore
import ru.zenvabex.starsvpn.vpn.TunnelController

/**
 * The app's one screen, login or home, built in code. Network and tunnel calls run on the IO
 * dispatcher; their results reach the views on the main thread.
 */
class MainActivity : Activity() {
    /**
     * The JVM property starsvpn.apiBaseUrl points runs and tests at another server.
     */
    private val apiBaseUrl = System.getProperty("starsvpn.apiBaseUrl") ?: BuildConfig.API_BASE_URL
    internal val api = StarsApiClient(apiBaseUrl)
    /**
     * Lazy, so the store and the tunnel controller are built on first use in onCreate, after the
     * activity is attached to its context.
     */
    internal val store by lazy { SecureStore(this) }
    internal val tunnel by lazy { TunnelController(this) }
    /**
     * Dispatchers.Main lets launched blocks touch views directly, and SupervisorJob keeps one
     * failed launch from cancelling the others. onDestroy cancels everything, including the
     * Telegram timer.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * In-memory copy of the stored configs. prepareAndConnect picks from it, and loadHome compares
     * it before and after a reload.
     */
    internal var configs: List<VpnConfig> = emptyList()
    internal var selectedServerId: String? = null
    /**
     * When set, the next successful loadHome connects as soon as configs contain selectedServerId,
     * then clears the flag.
     */
    internal var pendingAutoConnect = false
    /**
     * Non-blank while switchTunnel runs. During that time showHome puts this text on the power
     * button instead of the on/off state.
     */
    internal var connectionMotion = ""
    /**
     * Filled only by loadHome and never read from the store, so home shows no server cards until
     * the first load succeeds.
     */
    private var servers: List<VpnServer> = emptyList()
    /**
     * Lets background results redraw home only while home is the visible screen.
     */
    private var onHome = false
    /**
     * Code of a started Telegram challenge, consumed by the next onResume.
     */
    private var telegramCode: String? = null
    /**
     * Action waiting on the system VPN dialog; onActivityResult runs it.
     */
    private var afterVpnPermission: (() -> Unit)? = null
    /**
     * Timer that ends the Telegram-only tunnel. prepareAndConnect cancels it so the timer cannot
     * drop a regular connection.
     */
    private var bootstrapExpiry: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An explicit choice wins; otherwise the last connected server is preselected.
        selectedServerId = store.selectedServerId() ?: store.lastConnectedServerId()
        configs = store.configs()
        // With a token, the stored account and subscription show at once, and loadHome replaces
        // them when the server answers.
        if (store.accessToken() != null) {
            showHome()
            loadHome()
        } else {
            showLogin()
        }
        // Automatic check: it stays silent unless a newer version exists.
        checkForAppUpdate(manual = false)
        // The store says the VPN was on but the tunnel is down, as after a process restart, so the
        // last connected server is reconnected.
        if (store.vpnConnected() && !tunnel.isConnected()) prepareAndConnect(store.lastConnectedServerId())
        signInFromLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        signInFromLink(intent)
    }

    /**
     * Back from Telegram: a pending challenge is completed, or kept while the bot has not
     * confirmed it (HTTP 409).
     */
    override fun onResume() {
        super.onResume()
        val code = telegramCode ?: return
        // Cleared before the request, so another resume during it cannot send the code twice.
        telegramCode = null
        scope.launch {
            try {
                signIn(io { fetchTelegramLoginTokens(this@MainActivity, code) })
            } catch (e: Exception) {
                // Only a 409 keeps the code, so the next resume asks again; any other failure
                // drops the challenge.
                if ((e as? StarsApiException)?.statusCode == 409) telegramCode = code
                showLogin("Вход через Telegram не завершён: ${e.message}")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused or cancelled dialog drops the action, and nothing connects.
        if (requestCode == VPN_REQUEST && resultCode == RESULT_OK) afterVpnPermission?.invoke()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal fun showLogin(message: String? = null) {
        onHome = false
        // screen() replaces the whole content view, so the previous screen's views are discarded.
        val panel = screen()
        if (message != null) addItem(panel, text(message))
        val login = EditText(this)
        val password = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val submit = button("Войти") { scope.launch { submitLogin(this@MainActivity, login, password) } }
        LoginFormBuilder(this, login, password, submit)(panel)
        addItem(panel, button("Открыть сайт", LoginOpenWebsiteAction(this)))
    }

    internal fun showHome(fromLogin: Boolean = false) {
        onHome = true
        if (fromLogin) toast("Вы вошли в аккаунт")
        val account = store.account()
        val subscription = store.subscription()
        // A missing subscription counts as inactive. The power and server actions receive this
        // flag.
        val active = subscription?.active == true
        val panel = screen()
        if (account != null) addItem(panel, text(listOfNotNull(account.login, account.email).joinToString("\n")))
        if (subscription != null) {
            // Null parts are left out. For status active, expiresAt 2099-12-31 and daysLeft 5, the
            // line reads "Подписка: active, до 2099-12-31, осталось дней: 5".
            val until = subscription.expiresAt?.let { ", до $it" }.orEmpty()
            val left = subscription.daysLeft?.let { ", осталось дней: $it" }.orEmpty()
            addItem(panel, text("Подписка: ${subscription.status}$until$left"))
        }
        val state = if (tunnel.isConnected()) "VPN включён" else "VPN выключен"
        addItem(panel, button(connectionMotion.ifBlank { state }, PowerClickAction(this, active)))
        servers.forEach { server ->
            val mark = if (server.id == selectedServerId) "✓ " else ""
            val card = "$mark${server.label} · ${server.country} · ${server.status}"
            addItem(panel, button(card, ServerCardClick(ServerSelectAction(this, active), server)))
        }
        if (account != null) addItem(panel, button("Поддержка") { openUrl(account.supportUrl) })
        val bar = LinearLayout(this)
        // Each bar button gets width 0 and weight 1, so the four share the width equally.
        listOf<Pair<String, () -> Unit>>(
            "Главная" to BottomNavEmptyAction,
            "Обновить" to BottomNavRefreshAction(HomeRefreshAction(this)),
            "Сайт" to BottomNavWebsiteAction(HomeOpenWebsiteAction(this)),
            "Выйти" to BottomNavLogoutAction(HomeLogoutAction(this)),
        ).forEach { (label, action) -> bar.addView(button(label, action), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
        addItem(panel, bar)
    }

    /**
     * Account and subscription, servers, and for an active subscription synced configs. A 401 is
     * answered by one token refresh; a refused refresh ends the session.
     */
    internal fun loadHome(refresh: Boolean = false) {
        // Without an access token there is nothing to load.
        val token = store.accessToken() ?: return
        scope.launch {
            // Captured before the load so that a change in configs can be detected afterwards.
            val signature = configs.joinToString(transform = ConfigSignatureTerm)
            try {
                val (loadedServers, loadedConfigs) = io {
                    try {
                        fetchHome(token)
                    } catch (e: StarsApiException) {
                        // Only a 401 triggers the refresh. The new tokens are saved before the
                        // single retry, and a second failure is not retried.
                        if (e.statusCode != 401) throw e
                        val tokens = api.refresh(store.refreshToken().orEmpty())
                        store.saveTokens(tokens)
                        fetchHome(tokens.accessToken)
                    }
                }
                servers = loadedServers
                configs = loadedConfigs
            } catch (e: Exception) {
                // A 401 here means the refresh or its retry was refused.
                if ((e as? StarsApiException)?.statusCode == 401) {
                    signOut("Сессия истекла, войдите снова")
                } else {
                    // Other failures keep the current screen and the cached data.
                    toast("Не удалось загрузить данные: ${e.message}")
                }
                return@launch
            }
            // Redraws only if the user has not left home during the load.
            if (onHome) showHome()
            if (pendingAutoConnect && configs.any { it.serverId == selectedServerId }) {
                pendingAutoConnect = false
                prepareAndConnect()
            } else if (signature != configs.joinToString(transform = ConfigSignatureTerm) && tunnel.isConnected()) {
                prepareAndConnect(store.lastConnectedServerId())
            }
        }
    }

    private suspend fun fetchHome(token: String): Pair<List<VpnServer>, List<VpnConfig>> {
        val (account, subscription) = loadHomeData(token)
        val servers = api.servers()
        // sync runs before configs. An inactive subscription yields an empty list, which also
        // replaces any stored configs.
        val configs = if (subscription.active) {
            api.sync(token)
            api.configs(token)
        } else {
            emptyList()
        }
        // These saves come after every request, so a failed request leaves the stored account,
        // subscription and configs as they were.
        store.saveAccount(account)
        store.saveSubscription(subscription)
        store.saveConfigs(configs)
        return servers to configs
    }

    /**
     * Connects the given server's config, else the last connected one's, else the first.
     */
    internal fun prepareAndConnect(serverId: String? = selectedServerId) {
        val lastId = store.lastConnectedServerId()
        val config = configs.find { it.serverId == serverId }
            ?: configs.find { it.serverId == lastId }
            ?: configs.firstOrNull()
            ?: return toast("Нет конфигурации для подключения")
        withVpnPermission {
            // A regular connection supersedes the Telegram-only one and its timer.
            bootstrapExpiry?.cancel()
            switchTunnel("Подключаю ${config.label}…") {
                // State is recorded only for an UP tunnel; on any other state both stored values
                // keep their old contents.
                if (io { connectTunnel(config) } == Tunnel.State.UP) {
                    store.saveVpnConnected(true)
                    store.saveLastConnectedServerId(config.serverId)
                }
            }
        }
    }

    internal fun disconnect() = switchTunnel("Отключаю VPN…") {
        io { disconnectTunnel() }
        // Reached only if disconnectTunnel returned. A thrown error is toasted by switchTunnel,
        // and the flag stays as it was.
        store.saveVpnConnected(false)
    }

    private fun switchTunnel(motion: String, work: suspend () -> Unit) {
        // Set and drawn before launching, so the power button shows progress at once.
        connectionMotion = motion
        if (onHome) showHome()
        scope.launch {
            try {
                work()
            } catch (e: Exception) {
                toast("Ошибка VPN: ${e.message}")
            }
            // Reset after success and after failure alike.
            connectionMotion = ""
            if (onHome) showHome()
        }
    }

    private fun withVpnPermission(action: () -> Unit) {
        // prepare returns null when the permission is already held, and then the action runs at
        // once.
        val request = VpnService.prepare(this) ?: return action()
        afterVpnPermission = action
        startActivityForResult(request, VPN_REQUEST)
    }

    internal fun startTelegramLogin() {
        scope.launch {
            try {
                val challenge = io { api.telegramLoginStart() }
                // Stored before Telegram opens, so the onResume on return can finish the login.
                telegramCode = challenge.code
                try {
                    openUrl(challenge.telegramUrl)
                } catch (e: ActivityNotFoundException) {
                    // When no app handles telegramUrl, the bot link is opened instead.
                    openUrl(challenge.botUrl)
                }
            } catch (e: Exception) {
                toast("Не удалось начать вход через Telegram: ${e.message}")
            }
        }
    }

    /**
     * A temporary config that only Telegram goes through, disconnected after its ttlSeconds.
     */
    internal fun confirmTelegramBootstrap() = confirm("Включить VPN только для Telegram на 15 минут?", "Включить") {
        withVpnPermission {
            switchTunnel("Подключаю Telegram…") {
                val bootstrap = io {
                    // The config is connected for the Telegram package alone. vpnConnected is not
                    // saved, so a restart does not bring this tunnel back.
                    api.telegramBootstrap(store.installId()).also { tunnel.connect(it.config, setOf(TELEGRAM_PACKAGE)) }
                }
                toast("Telegram работает через VPN до ${bootstrap.expiresAt}")
                bootstrapExpiry = scope.launch {
                    // 1000L makes milliseconds in Long arithmetic: a ttlSeconds of 900 gives
                    // 900000 ms. The job is kept in bootstrapExpiry so prepareAndConnect can
                    // cancel it.
                    delay(bootstrap.ttlSeconds * 1000L)
                    disconnect()
                }
            }
        }
    }

    private fun signInFromLink(intent: Intent?) {
        val code = intent?.data?.takeIf { it.scheme == "starsvpn" && it.host == "auth" }?.getQueryParameter("code") ?: return
        scope.launch {
            try {
                signIn(io { requestAppBridgeLogin(code) })
            } catch (e: Exception) {
                showLogin("Не удалось войти с сайта: ${e.message}")
            }
        }
    }

    private fun signIn(tokens: AuthTokens) {
        // Saved first, because loadHome reads the access token from the store.
        store.saveTokens(tokens)
        showHome(fromLogin = true)
        loadHome()
    }

    internal fun confirmLogout() = confirm("Выйти из аккаунта?", "Выйти") {
        scope.launch {
            io {
                // Each step is wrapped in runCatching, so a failed disconnect or logout request
                // still ends in signOut.
                runCatching { if (tunnel.isConnected()) disconnectTunnelOnLogout() }
                // The server logout is sent only when a refresh token is stored.
                store.refreshToken()?.let { runCatching { requestLogout(it) } }
            }
            signOut(null)
        }
    }

    private fun signOut(message: String?) {
        // The store and the in-memory selection are cleared together, so the next login starts
        // with no configs and no chosen server.
        store.clear()
        configs = emptyList()
        selectedServerId = null
        showLogin(message)
    }

    internal fun openWebsite() {
        // Read before launching. Without a token the API base URL opens as it is; with one, a
        // login link is fetched.
        val token = store.accessToken()
        scope.launch {
            try {
                openUrl(if (token == null) apiBaseUrl else io { fetchWebLoginLink(this@MainActivity, token) })
            } catch (e: Exception) {
                toast("Не удалось открыть сайт: ${e.message}")
            }
        }
    }

    /**
     * A newer version brings a dialog whose button opens the apk and leaves the dialog up; a
     * mandatory one has no other way out.
     */
    internal fun checkForAppUpdate(manual: Boolean) {
        scope.launch {
            try {
                val version = io { requestAppVersion() }
                // Only a higher version code counts; an equal one is the installed build.
                if (version.latestVersionCode > BuildConfig.VERSION_CODE) {
                    val builder = AlertDialog.Builder(this@MainActivity)
                        .setTitle("Доступна версия ${version.latestVersionName}")
                        .setMessage(version.releaseNotes)
                        .setPositiveButton("Скачать", null)
                        .setCancelable(!version.mandatory)
                    // A mandatory update cannot be dismissed by back or an outside tap, and it
                    // gets no "Позже" button.
                    if (!version.mandatory) builder.setNegativeButton("Позже", null)
                    // The listener is set on the shown dialog's button rather than through
                    // setPositiveButton. That bypasses the dismiss-on-click, so the dialog stays
                    // up after the apk opens.
                    builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { openUrl(version.apkUrl) }
                } else if (manual) {
                    toast("Установлена последняя версия")
                }
            } catch (e: Exception) {
                if (manual) toast("Не удалось проверить обновления: ${e.message}")
            }
        }
    }

    internal fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    internal fun addItem(panel: LinearLayout, item: View) = panel.addView(item, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    /**
     * The hint doubles as the field's label, and it is how the tests find the inputs.
     */
    internal fun field(label: String, input: EditText): View = input.apply { hint = label }

    internal fun telegramButton(label: String, onClick: () -> Unit): View = button(label, onClick)

    internal fun bootstrapButton(label: String, onClick: () -> Unit): View = button(label, onClick)

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun text(value: String) = TextView(this).apply { text = value }

    private fun confirm(message: String, yes: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> action() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Padding is 32 raw pixels on each side. Every call makes a new ScrollView and panel.
     */
    private fun screen(): LinearLayout {
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(panel) })
        return panel
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the URL;
     * startTelegramLogin relies on that.
     */
    private fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Runs the block on Dispatchers.IO and resumes on the caller's dispatcher, which is the main
     * thread here.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private companion object {
        /**
         * Request code for the VPN permission dialog, matched in onActivityResult.
         */
        const val VPN_REQUEST = 1
        const val TELEGRAM_PACKAGE = "org.telegram.messenger"
    }
}
