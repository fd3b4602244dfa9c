/*
 * The station's client for its server: enrollment, the manifest with its ETag, file downloads,
 * event upload, heartbeats and the talk relay, as JSON over HttpURLConnection. A non-2xx answer
 * throws ApiException with the status and body; the device token goes as a bearer token.
 */
package org.branora.agent.net

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.branora.agent.TalkStore

/**
 * Every request goes through open, which resolves the path against baseUrl and adds the bearer
 * header only when token is non-null, so a client built with a null token sends no Authorization
 * header.
 */
class Api(private val baseUrl: String, private val token: String?) {

    /**
     * The two outcomes of sync. Updated carries the raw body beside the decoded manifest, so a
     * caller can keep the exact text, and the ETag header, which is null when the server sends
     * none.
     */
    sealed interface SyncResult {
        data class Updated(val raw: String, val etag: String?, val manifest: Manifest) : SyncResult
        data object NotModified : SyncResult
    }

    @Serializable data class Rejected(val id: String, val reason: String? = null)
    /**
     * Every field has an empty default, so a reply that omits any of them still decodes.
     */
    @Serializable data class MessagesResult(
        val accepted: List<String> = emptyList(),
        val rejected: List<Rejected> = emptyList(),
        val replies: List<TalkStore.Reply> = emptyList(),
    )

    fun enroll(code: String, name: String, model: String, osVersion: String, root: Boolean): EnrollResponse {
        val body = buildJsonObject {
            put("code", code); put("name", name); put("model", model)
            put("osVersion", osVersion); put("root", root)
        }
        /**
         * text checks the status before reading, so a refused code surfaces as ApiException with
         * the server's body, not as a decode failure.
         */
        return json.decodeFromString(EnrollResponse.serializer(), text(post("/api/enroll", body.toString())))
    }

    fun sync(etag: String?): SyncResult {
        val c = open("/api/manifest")
        // Only when an ETag is known can the server answer 304.
        etag?.let { c.setRequestProperty("If-None-Match", it) }
        // Reading responseCode sends the request. A 304 has no body to read, so the connection is
        // closed here, and check and text are skipped.
        if (c.responseCode == 304) return SyncResult.NotModified.also { c.disconnect() }
        val raw = text(c)
        return SyncResult.Updated(raw, c.getHeaderField("ETag"), json.decodeFromString(Manifest.serializer(), raw))
    }

    /** [url] is absolute or relative to the server's address. */
    fun download(url: String, to: File) {
        val c = open(url)
        // The status is checked before the target file is opened, so an error status throws
        // without creating or truncating the file.
        check(c)
        c.inputStream.use { input -> to.outputStream().use { input.copyTo(it) } }
    }

    fun postEvents(events: List<AgentEvent>) {
        // The list is sent wrapped as {"events":[...]}. The reply body is read and dropped, only
        // so that text enforces the status check.
        text(post("/api/events", JsonObject(mapOf("events" to json.encodeToJsonElement(
            ListSerializer(AgentEvent.serializer()), events))).toString()))
    }

    fun heartbeat(body: JsonObject) {
        // As in postEvents, the reply is read only so that a non-2xx status throws.
        text(post("/api/heartbeat", body.toString()))
    }

    fun postMessages(messages: List<TalkStore.Outgoing>, threads: List<String>): MessagesResult {
        val body = JsonObject(mapOf(
            "messages" to json.encodeToJsonElement(ListSerializer(TalkStore.Outgoing.serializer()), messages),
            "threads" to json.encodeToJsonElement(ListSerializer(String.serializer()), threads),
        ))
        return json.decodeFromString(MessagesResult.serializer(), text(post("/api/messages", body.toString())))
    }

    private fun open(path: String): HttpURLConnection {
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path
                  else baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // Both values are milliseconds: 15 s to connect and 60 s between reads.
            connectTimeout = 15_000; readTimeout = 60_000
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
    }

    private fun post(path: String, body: String): HttpURLConnection = open(path).apply {
        requestMethod = "POST"; doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Writing the body sends the request. The status and response are read afterwards by check
        // or text.
        outputStream.use { it.write(body.toByteArray()) }
    }

    private fun check(c: HttpURLConnection) {
        val code = c.responseCode
        if (code !in 200..299) {
            // errorStream can be null, for example when there is no error body. The exception then
            // carries an empty string.
            val body = c.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            throw ApiException(code, body)
        }
    }

    private fun text(c: HttpURLConnection): String {
        check(c)
        // The connection is closed only after the whole body has been read.
        return c.inputStream.bufferedReader().use { it.readText() }.also { c.disconnect() }
    }
}
