package com.drademex.app.ussdlog

import java.io.File
import java.io.IOException
import java.time.Instant

/**
 * The USSD diagnostic log on disk: one entry a line, its time first. Not synchronised: the app
 * calls it from its single log thread only.
 */
class UssdLogFile(private val file: File) {

    /** Appends [line] as written at [time]; a line break inside it becomes a space, so an entry stays one line. */
    @Throws(IOException::class)
    fun add(line: String, time: Instant) {
        file.appendText("$time ${line.replace(Regex("\r?\n"), " ")}\n")
    }

    /** Every entry, oldest first; none before the first add or after clear. */
    fun lines(): List<String> = if (file.exists()) file.readLines() else emptyList()

    fun clear() {
        file.delete()
    }
}
