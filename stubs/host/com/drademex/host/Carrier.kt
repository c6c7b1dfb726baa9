// Stand-in for the phone's USSD dialog and the carrier behind it (this machine has neither): it
// takes the ACTION_CALL dial that USSDManager starts, shows each screen of a menu the user wrote
// as a com.android.phone dialog window (its text, an EditText when it asks for input, its
// buttons) with an accessibility event to the connected USSDService, and moves on with the text
// the library sets and the button it clicks.
package com.drademex.host

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.charleskorn.kaml.Yaml
import com.mivaria.lib.libussd.USSDService
import kotlinx.serialization.Serializable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A carrier menu: [code] is the number it answers (any when left out), the first screen is shown
 * on the dial.
 */
@Serializable
data class CarrierMenu(val code: String? = null, val screens: List<CarrierScreen>) {
    companion object {
        fun parse(yaml: String): CarrierMenu = Yaml.default.decodeFromString(serializer(), yaml)
    }
}

/**
 * One screen. A reply goes to the screen [replies] names for it, or for `*` (any other reply);
 * a screen without replies leads to the next one. The last screen, and any with [end], ends the
 * session: no input, one OK button.
 */
@Serializable
data class CarrierScreen(
    val name: String = "",
    val text: String,
    val replies: Map<String, String> = emptyMap(),
    val end: Boolean = false,
)

class Carrier(private val menu: CarrierMenu, private val service: USSDService) {
    /** Each number dialled, as dialled. */
    val dialed = mutableListOf<String>()

    /** Each reply sent, in order. */
    val replies = mutableListOf<String>()

    /** The screen on show; null when no dialog is up. */
    var showing: CarrierScreen? = null
        private set

    private var lastEventTime = 0L

    /** Set by [hold]: the carrier's next screen waits for [release]. */
    private var holding = false
    private var held: CarrierScreen? = null

    init {
        val names = menu.screens.map { it.name }.toSet()
        for (screen in menu.screens) {
            for (next in screen.replies.values) require(next in names) { "no screen $next" }
        }
    }

    /** Takes each activity the app started, answering its USSD dials, and runs the sessions. */
    fun serve(): Boolean {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var took = false
        while (true) {
            val intent = app.nextStartedActivity ?: break
            if (take(intent)) took = true
            shadowOf(Looper.getMainLooper()).idle()
        }
        return took
    }

    /** Answers [intent] when it is a USSD dial; false for any other activity. */
    fun take(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_CALL || intent.data?.scheme != "tel") return false
        // "tel:*170%23" reads back as "*170#".
        dial(intent.data!!.schemeSpecificPart)
        return true
    }

    /** Keeps the next screen back, as a slow network would, until [release]. */
    fun hold() {
        holding = true
    }

    /** Shows the screen kept back; false when none was. */
    fun release(): Boolean {
        holding = false
        val screen = held ?: return false
        held = null
        show(screen)
        return true
    }

    private fun dial(code: String) {
        dialed += code
        arrive(
            if (menu.code == null || menu.code == code) menu.screens.first()
            else CarrierScreen(text = "Connection problem or invalid MMI code.", end = true),
        )
    }

    private fun arrive(screen: CarrierScreen) {
        if (holding) held = screen else show(screen)
    }

    private fun ends(screen: CarrierScreen) = screen.end || screen === menu.screens.last()

    private fun show(screen: CarrierScreen) {
        showing = screen
        val root = node("android.widget.FrameLayout")
        shadowOf(root).addChild(node("android.widget.TextView", screen.text).apply { viewIdResourceName = "android:id/message" })
        var typed = ""
        if (!ends(screen)) {
            shadowOf(root).addChild(node("android.widget.EditText").apply {
                isEditable = true
                shadowOf(this).setOnPerformActionListener { action, arguments: Bundle? ->
                    if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                        typed = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
                    }
                    action == AccessibilityNodeInfo.ACTION_SET_TEXT
                }
            })
        }
        // Button 0 dismisses (OK) or cancels the session; button 1 sends the typed text.
        (if (ends(screen)) listOf("OK") else listOf("Cancel", "Send")).forEachIndexed { index, label ->
            shadowOf(root).addChild(node("android.widget.Button", label).apply {
                shadowOf(this).setOnPerformActionListener { action, _ ->
                    if (action != AccessibilityNodeInfo.ACTION_CLICK || showing !== screen) return@setOnPerformActionListener false
                    close()
                    if (index == 1) answer(screen, typed)
                    true
                }
            })
        }
        // Android seals what it hands to a service; USSDService looks up the message by id on it.
        root.setSealed(true)
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_SYSTEM)
        shadowOf(window).setRoot(root)
        shadowOf(service).setWindows(listOf(window))

        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = PHONE_PACKAGE
            className = "android.app.AlertDialog"
            // A screen comes a network round trip after the last, so one repeating the last one's
            // text is not taken for the same screen.
            eventTime = maxOf(SystemClock.uptimeMillis(), lastEventTime + 1000)
            lastEventTime = eventTime
            text.add(screen.text)
        }
        shadowOf(event).setSourceNode(root)
        service.onAccessibilityEvent(event)
    }

    /** The carrier answers after the click returns, as the next dialog comes over the network. */
    private fun answer(screen: CarrierScreen, reply: String) {
        replies += reply
        val next = (screen.replies[reply.trim()] ?: screen.replies["*"])
            ?.let { name -> menu.screens.first { it.name == name } }
            ?: if (screen.replies.isEmpty()) menu.screens[menu.screens.indexOfFirst { it === screen } + 1]
            else CarrierScreen(text = "Invalid input", end = true)
        Handler(Looper.getMainLooper()).post { arrive(next) }
    }

    private fun close() {
        showing = null
        shadowOf(service).setWindows(emptyList())
    }

    private fun node(viewClass: String, label: String? = null): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            className = viewClass
            packageName = PHONE_PACKAGE
            text = label
        }

    companion object {
        const val PHONE_PACKAGE = "com.android.phone"
    }
}
