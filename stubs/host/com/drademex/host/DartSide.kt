// Stand-in for the Dart side of the Flutter app (its screens are not in this repository): it
// calls the app's channels through the Flutter stand-in and hears what the app sends back.
package com.drademex.host

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** What the app answered to one call. */
sealed class Answer {
    data class Success(val value: Any?) : Answer()
    data class Error(val code: String, val message: String?, val details: Any?) : Answer()
    object NotImplemented : Answer()
}

/** A call or event that the app sent to Dart. */
data class FromApp(val channel: String, val method: String, val arguments: Any?)

class DartSide(private val executor: DartExecutor) {
    /** Every call and event the app sent to Dart, in order. */
    val received = CopyOnWriteArrayList<FromApp>()

    /** Called with each call or event as it arrives. */
    var onReceived: (FromApp) -> Unit = {}

    /** The app's channels that use JSONMethodCodec; the others use the standard codec. */
    private val jsonChannels = setOf("drademex.sms.methodChannel", "drademex.sms.eventChannel")

    fun codecOf(channel: String): MethodCodec =
        if (channel in jsonChannels) JSONMethodCodec.INSTANCE else StandardMethodCodec.INSTANCE

    /** Answers the app's method calls on [channel] (an app's invokeMethod with no answer from Dart gets null). */
    fun hear(channel: String) {
        val codec = codecOf(channel)
        executor.setDartHandler(channel) { message, reply ->
            val call = codec.decodeMethodCall(message!!)
            record(FromApp(channel, call.method, call.arguments))
            reply.reply(codec.encodeSuccessEnvelope(null))
        }
    }

    /** Calls [method] on [channel] and waits, running the main looper, until the app answers. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 20_000): Answer {
        var answer: Answer? = null
        send(channel, method, arguments) { answer = it }
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (answer == null) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answer != null) break
            check(System.currentTimeMillis() < deadline) { "no answer to $channel $method" }
            Thread.sleep(5)
        }
        return answer!!
    }

    /** Calls [method] on [channel]; [onAnswer] gets the app's answer whenever it gives it. */
    fun send(channel: String, method: String, arguments: Any?, onAnswer: (Answer) -> Unit) {
        val codec = codecOf(channel)
        executor.sendFromDart(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { reply ->
            onAnswer(decode(codec, reply))
        }
    }

    /** Calls and expects a success, giving its value. */
    fun value(channel: String, method: String, arguments: Any? = null): Any? =
        when (val answer = call(channel, method, arguments)) {
            is Answer.Success -> answer.value
            else -> throw AssertionError("$channel $method answered $answer")
        }

    /** Starts listening on an event channel: each event is recorded with method "event". */
    fun listen(channel: String, arguments: Any? = null): Answer {
        val codec = codecOf(channel)
        executor.setDartHandler(channel) { message, _ ->
            when (val event = if (message == null) null else decode(codec, message)) {
                null -> record(FromApp(channel, "endOfStream", null))
                is Answer.Success -> record(FromApp(channel, "event", event.value))
                is Answer.Error -> record(FromApp(channel, "error", event))
                else -> {}
            }
        }
        return call(channel, "listen", arguments)
    }

    fun cancel(channel: String): Answer = call(channel, "cancel")

    private fun record(fromApp: FromApp) {
        received.add(fromApp)
        onReceived(fromApp)
    }

    private fun decode(codec: MethodCodec, reply: java.nio.ByteBuffer?): Answer =
        if (reply == null) Answer.NotImplemented
        else try {
            Answer.Success(codec.decodeEnvelope(reply))
        } catch (e: FlutterException) {
            Answer.Error(e.code, e.message, e.details)
        }

    companion object {
        const val APP = "com.drademex.app.methodChannel"
        const val SMS = "drademex.sms.methodChannel"
        const val SMS_EVENTS = "drademex.sms.eventChannel"
        const val FAYALINK = "com.drademex.app/fayalink"
        const val BUDGETS = "com.drademex.app/budgets"
    }
}
