/*
 * Base class for the Robolectric tests. Before each test it starts a fresh StubApiServer, points
 * MainActivity at it through the starsvpn.apiBaseUrl property, installs AndroidKeyStoreStub and
 * builds a SecureStore on the application context. Helpers launch the activity, sign in through
 * the API, wait on the main looper for IO results, and find views by text or hint.
 */
package ru.zenvabex.starsvpn

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import ru.zenvabex.starsvpn.api.StarsApiClient
import ru.zenvabex.starsvpn.storage.SecureStore
import ru.zenvabex.starsvpn.stub.AndroidKeyStoreStub
import ru.zenvabex.starsvpn.stub.StubApiServer
import ru.zenvabex.starsvpn.vpn.TunnelController

/**
 * Runs MainActivity under Robolectric against the stand-in API on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubApiServer
    lateinit var store: SecureStore

    @Before
    fun startServer() {
        AndroidKeyStoreStub.install()
        server = StubApiServer()
        // Must come before launch, because MainActivity reads the property when it is constructed.
        System.setProperty("starsvpn.apiBaseUrl", server.baseUrl)
        store = SecureStore(RuntimeEnvironment.getApplication())
        // The VPN permission is granted, and the tunnel, one per process, is down.
        ShadowVpnService.setPrepareResult(null)
        TunnelController(RuntimeEnvironment.getApplication()).disconnect()
    }

    @After
    fun stopServer() = server.close()

    /**
     * setup drives the activity through create, start and resume, so onCreate has run when it
     * returns.
     */
    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Tokens from a real login are stored, so the next launch opens home.
     */
    fun signedIn(login: String = "alice", password: String = "wonderland") =
        store.saveTokens(StarsApiClient(server.baseUrl).login(login, password))

    /** Runs the main looper until the condition holds, as the IO work comes back to it. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // At most 500 rounds with 10 ms sleeps, about five seconds plus the looper work.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    /**
     * Buttons and inputs are TextViews too, so their labels and contents are included.
     */
    fun MainActivity.texts(): List<String> = views(window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Throws NoSuchElementException when no view carries exactly that text.
     */
    fun MainActivity.click(label: String) = views(window.decorView).first { (it as? TextView)?.text == label }.performClick()

    fun MainActivity.type(hint: String, value: String) =
        views(window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)

    /**
     * Depth first, with each parent before its children.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
