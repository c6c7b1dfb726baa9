package com.drademex.app.email

import android.content.Intent
import android.net.Uri

/**
 * Composed via [Intent]'s `ACTION_SEND` with the address, subject and body
 * as discrete extras.
 *
 * `ACTION_SENDTO` is still used via [SELECTOR] so only email clients (not
 * any app that merely handles `ACTION_SEND`/text) appear in the app chooser.
 */
class EmailDraft(to: String, val subject: String, val text: String) {
    val addresses: Array<String> = arrayOf(to)

    fun intent(): Intent = Intent(ACTION).apply {
        // EXTRA_EMAIL takes a String array, not a single String.
        putExtra(Intent.EXTRA_EMAIL, addresses)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
        // The selector limits the chooser to apps handling ACTION_SENDTO on mailto:. The extras
        // stay on the ACTION_SEND intent.
        selector = Intent(SELECTOR.first, Uri.parse(SELECTOR.second))
    }

    companion object {
        const val ACTION = Intent.ACTION_SEND
        val SELECTOR = Intent.ACTION_SENDTO to "mailto:"
    }
}
