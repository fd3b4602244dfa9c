/*
 * The captive portal's HTTP server. A request for any other host is redirected to the portal, so
 * that phones detect the captive network. Each visitor gets a session id in a cookie; new sessions
 * and each API kind are rate-limited per client address. The JSON API calls back into PortalHost;
 * other GETs serve the installed portal pack, else the built-in page from the app's assets.
 */
package org.branora.agent.portal

import android.content.res.AssetManager
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.File
import java.security.SecureRandom
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.branora.agent.net.json

class PortalServer(port: Int, private val assets: AssetManager, private val host: PortalHost) : NanoHTTPD(port) {
    private val limiter = RateLimiter()
    private val random = SecureRandom()

    override fun serve(s: IHTTPSession): Response {
        val client = s.remoteIpAddress
        val name = s.headers["host"]?.substringBefore(':').orEmpty()
        // Only the portal's own name or the gateway IP reach the routes. Any other host, for
        // example a phone's connectivity check, gets a 302 to the portal host, or to the gateway
        // IP when there is no portal host. The port is stripped from Host first, and a missing
        // Host header becomes "".
        if (!host.isPortalHost(name) && name != host.gatewayIp()) {
            return newFixedLengthResponse(Response.Status.FOUND, MIME_HTML, "").apply {
                addHeader("Location", "http://${host.portalHost() ?: host.gatewayIp()}/")
            }
        }
        // A cookie that is not exactly 32 lowercase hex digits counts as absent. A new id is 16
        // random bytes written as 32 hex digits and set in the cookie for 30 days. Minting one is
        // charged to the "session" limit first, which bounds new sessions per address.
        val sid = s.cookies.read(COOKIE)?.takeIf { SID.matches(it) } ?: run {
            if (!allow("session", client)) return tooMany()
            ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                .also { s.cookies.set(COOKIE, it, 30) }
        }
        val kind = "${s.method} ${s.uri}"
        // Limits are keyed by method and path, e.g. "POST /api/thread". Kinds not listed in
        // LIMITS, such as static file GETs, are not limited here.
        if (kind in RateLimiter.LIMITS && !allow(kind, client)) return tooMany()
        // Any exception thrown while routing, such as a missing JSON key or a bad body, becomes a
        // 400 with error bad_request.
        return try {
            route(s, kind, client, sid)
        } catch (e: Exception) {
            send(Response.Status.BAD_REQUEST, buildJsonObject { put("error", "bad_request") })
        }
    }

    private fun route(s: IHTTPSession, kind: String, client: String, sid: String): Response = when (kind) {
        "GET /api/info" -> send(Response.Status.OK, buildJsonObject {
            put("ssid", host.currentSsidText()); put("lang", host.deviceLang()); put("landing", host.currentLanding())
        })
        "GET /api/internet" -> send(Response.Status.OK, host.internetOffer())
        "POST /api/internet" -> send(Response.Status.OK, host.requestInternet(client, sid))
        "GET /api/thread" -> send(Response.Status.OK, host.thread(s.parms["id"].orEmpty()))
        "POST /api/thread" -> {
            val b = body(s)
            // text throws when id, msgId or text is missing, while lang may be absent. A non-null
            // return from postMessage is an error code and is sent back with 400.
            val error = host.postMessage(b.text("id"), b.text("msgId"), b.text("text"), b["lang"]?.jsonPrimitive?.contentOrNull)
            if (error == null) send(Response.Status.OK, buildJsonObject { put("ok", true) })
            else send(Response.Status.BAD_REQUEST, buildJsonObject { put("error", error) })
        }
        "POST /api/event" -> {
            val b = body(s)
            // meta is passed only when it is a JSON object. Any other value becomes null.
            host.onPortalEvent(b.text("type"), sid, b["meta"] as? JsonObject)
            send(Response.Status.OK, buildJsonObject { put("ok", true) })
        }
        "GET /api/radio" -> send(Response.Status.OK, host.radio())
        else -> if (s.method == Method.GET) file(s.uri) else notFound()
    }

    private fun file(uri: String): Response {
        // /radio/<id>.mp3 is answered only from host.radioFile. An id with no file gives 404 and
        // never falls through to the pack or the assets.
        RADIO.matchEntire(uri)?.let { m ->
            val f = host.radioFile(m.groupValues[1]) ?: return notFound()
            return newFixedLengthResponse(Response.Status.OK, "audio/mpeg", f.inputStream(), f.length())
        }
        // The bare "/" serves index.html.
        val path = uri.trimStart('/').ifEmpty { "index.html" }
        // A path with any ".." segment is refused, so a request cannot climb out of the pack
        // directory or assets/portal.
        if (path.split('/').any { it == ".." }) return notFound()
        val mime = getMimeTypeForFile(path)
        // A file in the installed pack takes precedence over the built-in asset at the same path.
        host.portalDir()?.let { File(it, path) }?.takeIf { it.isFile }?.let {
            return newFixedLengthResponse(Response.Status.OK, mime, it.inputStream(), it.length())
        }
        // AssetManager.open throws for a missing asset, which turns into 404.
        return runCatching { assets.open("portal/$path") }
            .map { newChunkedResponse(Response.Status.OK, mime, it) }.getOrElse { notFound() }
    }

    private fun allow(kind: String, client: String): Boolean {
        // getValue throws for a kind with no entry. serve passes "session" and kinds it has
        // already found in LIMITS. The key joins kind and address, so each address has its own
        // budget per kind.
        val (perMinute, burst) = RateLimiter.LIMITS.getValue(kind)
        return limiter.allow("$kind $client", perMinute, burst)
    }

    /** The request body as a JSON object; a missing, oversized or malformed body throws. */
    private fun body(s: IHTTPSession): JsonObject {
        // A missing content-length fails at !!, a non-number fails at toInt, and a size outside
        // 0..64 KiB fails at require. serve turns each of these into 400.
        val n = s.headers["content-length"]!!.toInt()
        require(n in 0..MAX_BODY)
        // readFully blocks until exactly n bytes have arrived. It throws if the stream ends
        // sooner.
        val buf = ByteArray(n).also { DataInputStream(s.inputStream).readFully(it) }
        return json.parseToJsonElement(String(buf, Charsets.UTF_8)).jsonObject
    }

    /**
     * A missing key throws NoSuchElementException, and a non-primitive value throws too. content
     * is the primitive's text.
     */
    private fun JsonObject.text(key: String): String = getValue(key).jsonPrimitive.content

    private fun send(status: Response.Status, body: JsonElement) =
        newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString())

    private fun tooMany() = send(Response.Status.TOO_MANY_REQUESTS, buildJsonObject { put("error", "too_many") })

    private fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")

    companion object {
        private const val COOKIE = "sid"
        private const val MAX_BODY = 64 * 1024
        private val SID = Regex("^[0-9a-f]{32}$")
        private val RADIO = Regex("^/radio/([^/]+)\\.mp3$")
    }
}
