/*
 * Sends JSON requests to the base URL plus "/api/v1" and turns each reply into an Outcome: Ok with
 * the decoded value, Failed with the HTTP status and parsed error fields, or Offline when no
 * usable response came back. Each public method builds a path and an optional JSON body, then
 * hands them to the private call. That call executes synchronously on the calling thread, reads
 * the body once, and decodes it with one shared Json instance. Decoding failures go to
 * CrashReporter and come back as Failed. setCategory narrows its decoded reply to the
 * categorisedAt value.
 */
package com.drademex.app.fayalink

import com.drademex.app.crash.CrashReporter
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking client for the FayaLink HTTP API.
 */
class FayaLinkApi(
    baseUrl: String,
    private val appVersion: String,
    private val client: OkHttpClient = defaultClient,
) {
    /**
     * trimEnd drops every trailing slash, so "h/" and "h//" both give "h/api/v1". Every path below
     * starts with "/", so paths join without a doubled slash.
     */
    private val root = baseUrl.trimEnd('/') + "/api/v1"

    /**
     * Callers match the three cases exhaustively, as setCategory does when it maps the Ok value
     * and passes Failed and Offline through.
     */
    sealed interface Outcome<out T> {
        data class Ok<T>(val value: T) : Outcome<T>

        data class Failed(
            val status: Int,
            /** The error code from the body, or null when it is absent or not
             * a snake_case code. */
            val error: String?,
            val message: String?,
            val retryAfterSeconds: Long?,
        ) : Outcome<Nothing>

        /** Nothing was heard back: offline, DNS, a timeout. */
        data object Offline : Outcome<Nothing>
    }

    /**
     * Redeeming a one-time token is the one call that takes no token and
     * therefore no app version header.
     */
    fun link(request: LinkRequest): Outcome<LinkResponse> =
        call(
            method = "POST",
            path = "/devices/link",
            endpoint = "POST /devices/link",
            key = null,
            body = encode(LinkRequest.serializer(), request),
            serializer = LinkResponse.serializer(),
        )

    fun device(key: String, categorisedSince: String? = null): Outcome<DeviceResponse> {
        // A null categorisedSince gives an empty query, so the path is just "/device".
        val query = categorisedSince?.let { "?categorised_since=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return call("GET", "/device$query", "GET /device", key, null, DeviceResponse.serializer())
    }

    fun createCategory(key: String, name: String, direction: String): Outcome<CategoryJson> {
        // buildJsonObject escapes quotes or backslashes in the name, which string concatenation
        // would not.
        val body = buildJsonObject {
            put("name", name)
            put("direction", direction)
        }.toString()
        return call("POST", "/categories", "POST /categories", key, body, CategoryJson.serializer())
    }

    fun renameCategory(key: String, id: Long, name: String): Outcome<CategoryJson> {
        val body = buildJsonObject { put("name", name) }.toString()
        // The endpoint label carries ":id" rather than the real id, so crash reports from reading
        // this route share one label.
        return call("PATCH", "/categories/$id", "PATCH /categories/:id", key, body, CategoryJson.serializer())
    }

    fun linkAccount(key: String, request: LinkAccountRequest): Outcome<LinkedAccountJson> =
        call(
            "POST", "/linked_accounts", "POST /linked_accounts", key,
            encode(LinkAccountRequest.serializer(), request),
            LinkedAccountJson.serializer(),
        )

    fun unlink(key: String, linkedAccountId: Long, mode: String): Outcome<LinkedAccountJson> =
        call(
            "DELETE", "/linked_accounts/$linkedAccountId?mode=$mode",
            "DELETE /linked_accounts/:id", key, null, LinkedAccountJson.serializer(),
        )

    fun leave(key: String, mode: String): Outcome<LeaveResponse> =
        call("DELETE", "/device?mode=$mode", "DELETE /device", key, null, LeaveResponse.serializer())

    fun upload(key: String, rows: List<JsonObject>): Outcome<UploadResponse> {
        // The rows go out as given under "transactions", with no serializer applied.
        val body = JsonObject(mapOf("transactions" to JsonArray(rows))).toString()
        return call("POST", "/transactions", "POST /transactions", key, body, UploadResponse.serializer())
    }

    /** Returns the moment the line was categorised, as the server reports it. */
    @Throws(UnsupportedEncodingException::class)
    fun setCategory(key: String, clientId: String, categoryId: Long?): Outcome<String?> {
        // URLEncoder uses form encoding, which turns a space into "+", but a "+" in a path is
        // literal. So "a b" becomes "a+b", then "a%20b". A literal "+" in clientId was already
        // encoded as "%2B" and is untouched.
        val path = "/transactions/" + URLEncoder.encode(clientId, "UTF-8").replace("+", "%20")
        // A null categoryId sends an explicit JSON null rather than leaving the key out.
        val body = JsonObject(mapOf("category_id" to (categoryId?.let { JsonPrimitive(it) } ?: JsonNull))).toString()
        return when (val result = call("PATCH", path, "PATCH /transactions/:client_id", key, body, CategorySetJson.serializer())) {
            is Outcome.Ok -> Outcome.Ok(result.value.categorisedAt)
            is Outcome.Failed -> result
            Outcome.Offline -> Outcome.Offline
        }
    }

    private fun <T> encode(serializer: KSerializer<T>, value: T): String =
        json.encodeToString(serializer, value)

    private fun <T> call(method: String, path: String, endpoint: String, key: String?, body: String?, serializer: KSerializer<T>): Outcome<T> {
        val request = Request.Builder()
            .url(root + path)
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .apply {
                // Only link passes a null key, so only that request goes without the Authorization
                // and X-App-Version headers.
                if (key != null) {
                    header("Authorization", "Bearer $key")
                    header("X-App-Version", appVersion)
                }
            }
            .method(method, body?.toRequestBody(jsonType))
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            // A call that never reached the server is Offline, not Failed.
            return Outcome.Offline
        }

        response.use {
            // The body is read once, inside use, so the response is always closed. A missing body
            // is read as "", and a connection lost while reading it is Offline.
            val text = try {
                it.body?.string().orEmpty()
            } catch (e: IOException) {
                return Outcome.Offline
            }
            if (!it.isSuccessful) {
                val error = errorBody(text)
                // Retry-After is kept only in its whole-seconds form. An HTTP-date value fails
                // toLongOrNull and becomes null.
                return Outcome.Failed(
                    status = it.code,
                    error = error?.get("error")?.code(),
                    message = (error?.get("message") as? JsonPrimitive)?.contentOrNull,
                    retryAfterSeconds = it.header("Retry-After")?.toLongOrNull(),
                )
            }
            // A 2xx body that is empty is decoded as "", which fails and ends up as Failed with
            // the success status.
            return try {
                Outcome.Ok(json.decodeFromString(serializer, text))
            } catch (e: SerializationException) {
                // The server answered with a body the app cannot read: report
                // it as a failure with the response status, not as Offline.
                CrashReporter.record(e, "FayaLink reading $endpoint")
                Outcome.Failed(it.code, error = null, message = null, retryAfterSeconds = null)
            } catch (e: IllegalArgumentException) {
                CrashReporter.record(e, "FayaLink reading $endpoint")
                Outcome.Failed(it.code, error = null, message = null, retryAfterSeconds = null)
            }
        }
    }

    /**
     * An empty or non-JSON body fails parsing, and a JSON value that is not an object fails
     * jsonObject. Either way the result is null, so Failed then has null error and message.
     */
    private fun errorBody(text: String): JsonObject? =
        try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * The error code, only when it is a string in `snake_case`.
     */
    private fun JsonElement.code(): String? =
        (this as? JsonPrimitive)?.contentOrNull?.takeIf { it.matches(apiCode) }

    companion object {
        private val json = Json {
            // ignoreUnknownKeys lets replies carry fields the response classes lack.
            // encodeDefaults writes request properties even when they hold their default values.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private val jsonType = "application/json".toMediaType()
        /**
         * The whole string must match, so "rate_limited" passes, while "RateLimited",
         * "rate__limited" and "_x" yield a null error code.
         */
        private val apiCode = Regex("[a-z]+(_[a-z]+)*")
        /**
         * Every FayaLinkApi built without a client shares this one. A connect or read timeout
         * throws IOException, which call reports as Offline.
         */
        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
