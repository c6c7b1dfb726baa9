package com.drademex.app.fayalink

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Converts between Instants and ISO-8601 strings. */
object Times {
    /**
     * Drops fractional seconds first, so ISO_INSTANT always prints whole seconds in UTC, ending in
     * Z.
     */
    fun utcSeconds(instant: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))

    /** Accepts ISO-8601 with a zone offset. */
    fun parse(iso: String): Instant = OffsetDateTime.parse(iso).toInstant()
}
