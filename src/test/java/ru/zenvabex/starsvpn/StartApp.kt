/*
 * Launches MainActivity against StubApiServer, lets the main looper run for about two seconds,
 * then prints the API address and each view on the screen.
 */
package ru.zenvabex.starsvpn

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches MainActivity against the stand-in API and prints the screen
 * that shows. README's start command runs it; the plain test run leaves it out.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        // 100 rounds of idling with 20 ms sleeps give the first loads time to return.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("API: ${server.baseUrl}")
        views(activity.window.decorView).forEach {
            // The order of the branches matters: EditText and Button are both TextViews, so they
            // are checked first and printed as a field or a button.
            when (it) {
                is EditText -> println("[поле: ${it.hint}]")
                is Button -> println("[${it.text}]")
                is TextView -> println(it.text)
            }
        }
    }
}
