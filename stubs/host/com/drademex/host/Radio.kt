// Stand-in for the phone's radio receiving an SMS, which Robolectric lacks: it builds the 3GPP
// SMS-DELIVER PDUs (3GPP TS 23.040) that the network sends, several for a long message, and
// broadcasts SMS_RECEIVED with them as the phone's telephony service does, so that
// Telephony.Sms.Intents.getMessagesFromIntent decodes them for real.
package com.drademex.host

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsMessage
import android.telephony.SubscriptionManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit

object Radio {
    /**
     * The phone receives [body] from [from] (a number such as "+233241234567", or a sender name
     * such as "MobileMoney") at [timeMillis] (kept to the second, as the network sends it), on the
     * SIM of [subId]. Only apps holding RECEIVE_SMS hear it; the main looper is run, and receivers
     * that went on in a thread of their own (goAsync) are waited for, so that the receivers have it
     * on return.
     */
    fun deliver(context: Context, from: String, body: String, timeMillis: Long, subId: Int? = null) {
        val pdus: Array<Any> = pdus(from, body, timeMillis).toTypedArray()
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus as Serializable)
            .putExtra("format", SmsMessage.FORMAT_3GPP)
        if (subId != null) {
            // The telephony service names the SIM under both keys.
            intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId).putExtra("subscription", subId)
        }
        context.sendBroadcast(intent, Manifest.permission.RECEIVE_SMS)
        shadowOf(Looper.getMainLooper()).idle()
        for (registered in shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers) {
            if (!registered.intentFilter.hasAction(intent.action)) continue
            val pending = shadowOf(registered.broadcastReceiver).takeIf { it.wentAsync() }?.originalPendingResult ?: continue
            shadowOf(pending).future.get(20, TimeUnit.SECONDS)
        }
    }

    /** The network's reference joining the parts of one long message. */
    private var reference = 0

    /** GSM 7-bit when every character has a code there, else UCS-2; split where one PDU is too small. */
    fun pdus(from: String, body: String, timeMillis: Long): List<ByteArray> {
        val address = address(from)
        val timestamp = timestamp(timeMillis)
        val characters = body.map { septetsOf(it) }
        val gsm = null !in characters
        // A 7-bit part holds one septet a byte until it is packed; a UCS-2 part holds its bytes.
        val parts: List<ByteArray> = if (gsm) {
            // 160 septets fit one PDU; with the 7-septet concatenation header, 153 fit each part.
            val all = characters.sumOf { it!!.size }
            chunks(characters.map { it!!.size }, if (all <= 160) 160 else 153)
                .map { range -> characters.subList(range.first, range.last + 1).flatMap { it!!.toList() }.toIntArray() }
                .map { septets -> ByteArray(septets.size) { septets[it].toByte() } }
        } else {
            val units = body.toCharArray()
            chunks(units.map { 1 }, if (units.size <= 70) 70 else 67).map { range ->
                String(units, range.first, range.last - range.first + 1).toByteArray(Charsets.UTF_16BE)
            }
        }
        val ref = reference++ and 0xFF
        return parts.mapIndexed { index, data ->
            val header = if (parts.size == 1) null else byteArrayOf(5, 0, 3, ref.toByte(), parts.size.toByte(), (index + 1).toByte())
            ByteArrayOutputStream().apply {
                write(0x00) // no service centre address
                write(0x04 or (if (header != null) 0x40 else 0)) // SMS-DELIVER, no more messages, user data header
                write(address)
                write(0x00) // protocol identifier
                write(if (gsm) 0x00 else 0x08) // data coding: GSM 7-bit or UCS-2
                write(timestamp)
                if (gsm) write7(this, data, header) else {
                    write((header?.size ?: 0) + data.size)
                    header?.let { write(it) }
                    write(data)
                }
            }.toByteArray()
        }
    }

    /** User data length in septets, then the header (padded to a septet boundary) and the packed septets. */
    private fun write7(out: ByteArrayOutputStream, septets: ByteArray, header: ByteArray?) {
        val headerSeptets = if (header == null) 0 else (header.size * 8 + 6) / 7
        val length = headerSeptets + septets.size
        val data = ByteArray((length * 7 + 7) / 8)
        header?.copyInto(data)
        septets.forEachIndexed { index, septet -> pack(data, (headerSeptets + index) * 7, septet.toInt()) }
        out.write(length)
        out.write(data)
    }

    /** Writes one septet at bit [bit], the least significant bit first, as GSM 7-bit packing does. */
    private fun pack(data: ByteArray, bit: Int, septet: Int) {
        val index = bit / 8
        val shift = bit % 8
        data[index] = (data[index].toInt() or (septet shl shift)).toByte()
        if (shift > 1) data[index + 1] = (data[index + 1].toInt() or (septet shr (8 - shift))).toByte()
    }

    /** Index ranges of consecutive items whose sizes sum to at most [limit] each. */
    private fun chunks(sizes: List<Int>, limit: Int): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        var start = 0
        var size = 0
        sizes.forEachIndexed { index, itemSize ->
            if (size + itemSize > limit) {
                ranges += start until index
                start = index
                size = 0
            }
            size += itemSize
        }
        if (start < sizes.size || ranges.isEmpty()) ranges += start until sizes.size
        return ranges
    }

    /**
     * The originating address: digits (international with a leading "+") in swapped BCD, or a
     * sender name packed in GSM 7-bit with the alphanumeric type of address.
     */
    private fun address(from: String): ByteArray {
        val out = ByteArrayOutputStream()
        if (from.matches(Regex("\\+?[0-9]+"))) {
            val digits = from.removePrefix("+")
            out.write(digits.length)
            out.write(if (from.startsWith("+")) 0x91 else 0x81)
            digits.chunked(2).forEach { pair ->
                val low = pair[0] - '0'
                val high = if (pair.length == 2) pair[1] - '0' else 0xF
                out.write((high shl 4) or low)
            }
        } else {
            val septets = from.flatMap { septetsOf(it)?.toList() ?: error("no GSM code for '$it' in $from") }
            val data = ByteArray((septets.size * 7 + 7) / 8)
            septets.forEachIndexed { index, septet -> pack(data, index * 7, septet) }
            // The length counts semi-octets in use.
            out.write((septets.size * 7 + 3) / 4)
            out.write(0xD0)
            out.write(data)
        }
        return out.toByteArray()
    }

    /** The service centre's time stamp in UTC: year to second, then zone, each in swapped BCD. */
    private fun timestamp(timeMillis: Long): ByteArray {
        val time = Instant.ofEpochMilli(timeMillis).atOffset(ZoneOffset.UTC)
        return intArrayOf(time.year % 100, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second, 0)
            .map { (((it % 10) shl 4) or (it / 10)).toByte() }
            .toByteArray()
    }

    /** GSM 03.38's default alphabet, in code order (0x1B is the escape to the extension table). */
    private const val ALPHABET = "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
        "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"

    /** The extension table's characters, each sent after the escape code. */
    private val EXTENSION = mapOf(
        '\u000C' to 0x0A, '^' to 0x14, '{' to 0x28, '}' to 0x29, '\\' to 0x2F,
        '[' to 0x3C, '~' to 0x3D, ']' to 0x3E, '|' to 0x40, '€' to 0x65,
    )

    /** A character's septets, two for an extension character; null when GSM 7-bit lacks it. */
    private fun septetsOf(char: Char): IntArray? {
        val code = ALPHABET.indexOf(char)
        return when {
            code >= 0 && code != 0x1B -> intArrayOf(code)
            char in EXTENSION -> intArrayOf(0x1B, EXTENSION.getValue(char))
            else -> null
        }
    }
}
