/*
 * Tests the setup screen and AgentService against a local HttpServer on a free port, which records
 * each request in seen. The server accepts only enrollment code GOOD-1. It serves the manifest
 * with ETag "m1" and answers 304 when that tag comes back. It returns a zipped portal pack and a
 * 3-byte program file whose SHA-256 sums are in the manifest, and it answers the message relay
 * with one accepted id and one volunteer reply. waitFor polls because the service works on
 * background threads.
 */
package org.branora.agent

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The setup screen and AgentService's loops against a Control Center played by an in-test server. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The list is synchronized because the server's handler threads append to it while the test
     * thread reads it.
     */
    private val seen = Collections.synchronizedList(mutableListOf<String>())   // "METHOD path auth body"
    private val zip = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { it.putNextEntry(ZipEntry("index.html")); it.write("<p>pack</p>".toByteArray()) }
    }.toByteArray()
    private val mp3 = byteArrayOf(9, 8, 7)
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * sha256 and sizeBytes are computed from the same bytes the server serves, so the agent's
     * checks on the downloads match.
     */
    private val manifest = """{"device":{"id":"dev1","status":"active","ring":"stable","lang":"en","country":"XX"},
        "policy":{"heartbeatMinutes":1},"content":[{"id":"p1","name":"portal","kind":"portal","lang":"en","version":1,
        "sha256":"${sha(zip)}","url":"/files/portal.zip","sizeBytes":${zip.size},"ring":"stable"}],
        "radio":{"programs":[{"id":"prg_0123456789abcdef","title":"News","kind":"talk","lang":"en","durationSec":3,
        "sha256":"${sha(mp3)}","sizeBytes":3,"url":"/files/news.mp3"}]}}"""
    /**
     * Port 0 lets the system pick a free port, and url is built from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("Authorization")} $body"
            // The switch is on the path only, so a query string does not change the answer.
            val (code, out) = when (x.requestURI.path) {
                "/api/enroll" -> if ("\"code\":\"GOOD-1\"" in body) 200 to """{"deviceId":"dev1","token":"t1"}""" else 403 to "bad code"
                "/api/manifest" -> if (x.requestHeaders.getFirst("If-None-Match") == "\"m1\"") 304 to ""
                                   else { x.responseHeaders.add("ETag", "\"m1\""); 200 to manifest }
                "/api/messages" -> 200 to """{"accepted":["msg-0001"],"replies":[{"id":"r1","threadId":"abcdefgh12345678",
                    "author":"volunteer","name":"Ann","text":"hello back","ts":"2026-12-24T10:00:00Z"}]}"""
                else -> 200 to ""
            }
            val bytes = when (x.requestURI.path) { "/files/portal.zip" -> zip; "/files/news.mp3" -> mp3; else -> out.toByteArray() }
            // For 304, a length of -1 means no body. Every other reply is sent with a fixed
            // length.
            x.sendResponseHeaders(code, if (code == 304) -1 else bytes.size.toLong())
            if (code != 304) x.responseBody.use { it.write(bytes) }
            x.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    @After fun stop() { server.stop(0) }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // After 15 s, check fails and reports every request the server saw.
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out; server saw $seen" }; Thread.sleep(20) }
    }

    @Test fun setupScreenEnrolls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout
        // Views are found by child position: 1 is the server field, 2 the code field, 4 the
        // connect button and 8 the status text. Reordering the layout changes these indexes.
        val status = views.getChildAt(8) as TextView
        fun connect(code: String): String {
            (views.getChildAt(1) as EditText).setText(url)
            (views.getChildAt(2) as EditText).setText(code)
            (views.getChildAt(4) as Button).performClick()
            // Idling the main looper runs the UI updates posted from the background work. The loop
            // waits until the status no longer shows the in-progress text.
            waitFor { shadowOf(Looper.getMainLooper()).idle(); !status.text.startsWith("Подключение") }
            return status.text.toString()
        }
        // A 403 shows in the status with its code and the server's body.
        assertEquals("Ошибка: HTTP 403: bad code", connect("WRONG"))
        assertEquals("Подключено: dev1", connect("GOOD-1"))
        assertEquals("t1", Prefs(app).token)
        // A successful enrollment stores the token and starts AgentService.
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun loopsSyncUploadBeatAndRelay() {
        // This sets the enrolled state directly, skipping the setup screen.
        Prefs(app).apply { serverUrl = url; token = "t1" }
        // The three queued events are expected to go out in one upload.
        EventLog(app).apply { repeat(3) { add("connect", "s1", null) } }
        val controller = Robolectric.buildService(AgentService::class.java).create()
        val service = controller.get()
        try {
            // lastSync being set means the first sync has finished.
            waitFor { Prefs(app).lastSync != null }
            assertTrue(seen.any { it.startsWith("GET /api/manifest Bearer t1") })
            assertTrue(File(service.portalDir(), "index.html").readText() == "<p>pack</p>")
            assertTrue(service.radioFile("prg_0123456789abcdef")!!.readBytes().contentEquals(mp3))
            // Exactly one POST carries all three "connect" events: three matches split the body
            // into 4 parts.
            assertEquals(1, seen.count { it.startsWith("POST /api/events") && it.split("\"type\":\"connect\"").size == 4 })
            assertEquals(0L, EventLog(app).pending())
            // syncOnce is private and is called through reflection. This second sync sends
            // If-None-Match "m1" and gets 304, which keeps the stored ETag and leaves lastError
            // null.
            AgentService::class.java.getDeclaredMethod("syncOnce").apply { isAccessible = true }.invoke(service)
            assertEquals("\"m1\"", Prefs(app).etag)
            assertEquals(null, Prefs(app).lastError)
            waitFor { seen.any { it.startsWith("POST /api/heartbeat Bearer t1 {\"appVersion\":\"0.1.0\"") } }
            // null means postMessage accepted the message.
            assertEquals(null, service.postMessage("abcdefgh12345678", "msg-0001", "hi", "en"))
            // The message turns "sent" once the relay has returned msg-0001 as accepted.
            waitFor { service.thread("abcdefgh12345678").toString().contains("\"state\":\"sent\"") }
            assertTrue(seen.any { it.startsWith("POST /api/messages Bearer t1 {\"messages\":[{\"id\":\"msg-0001\"") })
            // The volunteer reply from the relay appears in the same thread, with its name.
            assertTrue(service.thread("abcdefgh12345678").toString().contains("\"author\":\"volunteer\",\"text\":\"hello back\",\"ts\":\"2026-12-24T10:00:00Z\",\"name\":\"Ann\""))
        } finally {
            // The service is destroyed in finally, so it stops even when an assertion fails.
            controller.destroy()
        }
    }
}
