package org.branora.agent

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import org.branora.agent.net.Radio
import org.branora.agent.net.RadioDay
import org.branora.agent.net.RadioItem
import org.branora.agent.net.RadioProgram
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalTest : Station() {

    /** Status line, headers and body of one request to the portal on 127.0.0.1:8080. */
    private fun http(method: String, path: String, host: String = "agent-portal.example", body: String = ""): String =
        Socket("127.0.0.1", 8080).use { s ->
            s.getOutputStream().write(("$method $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n" +
                "Content-Length: ${body.toByteArray().size}\r\n\r\n$body").toByteArray())
            // Connection: close makes the server end the stream, so readBytes returns the whole
            // response.
            s.getInputStream().readBytes().toString(Charsets.UTF_8)
        }

    private fun query(name: String): ByteArray = ByteArrayOutputStream().apply {
        // The header is id 0x1234, flags with recursion desired, and one question with no other
        // records.
        write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written as a length byte followed by its ASCII bytes, e.g. "example.org"
        // becomes 7 "example" 3 "org".
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        // This is the root label 0, then type A (1) and class IN (1).
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()

    private fun dns(name: String): ByteArray = DatagramSocket().use { s ->
        s.soTimeout = 5_000
        val q = query(name)
        s.send(DatagramPacket(q, q.size, InetAddress.getByName("127.0.0.1"), 5353))
        val buf = ByteArray(512); val p = DatagramPacket(buf, buf.size); s.receive(p); buf.copyOf(p.length)
    }

    @Test fun dnsSendsGuestsToThePortalUntilInternetIsGranted() {
        tick(manifest())
        // An A answer ends with its 4-byte address. Before any grant, both the portal's name and
        // an unrelated name resolve to 127.0.0.1.
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), dns("agent-portal.example").takeLast(4).toByteArray())
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), dns("example.org").takeLast(4).toByteArray())
        neighbour("127.0.0.1", "aa:bb:cc:dd:ee:01")
        assertTrue(http("POST", "/api/internet").contains("\"ok\":true"))
        DatagramSocket(53, InetAddress.getByName("127.0.0.1")).use { resolver ->
            val upstream = Thread {
                val buf = ByteArray(512); val p = DatagramPacket(buf, buf.size); resolver.receive(p)
                resolver.send(DatagramPacket("upstream".toByteArray(), 8, p.socketAddress))
            }.apply { start() }
            assertEquals("upstream", String(dns("example.org")))
            upstream.join()
        }
        // 38 is the query's length: the 12-byte header, then 22 name bytes (13 for "agent-portal",
        // 8 for "example", 1 for the root), then 4 bytes of type and class.
        assertEquals("agent-portal.example", org.branora.agent.portal.DnsResponder.questionName(query("agent-portal.example"), 38))
    }

    @Test fun portalRedirectsOtherHostsAndServesItsApi() {
        tick(manifest())
        val redirect = http("GET", "/generate_204", host = "connectivitycheck.example")
        assertTrue(redirect.startsWith("HTTP/1.1 302") && redirect.contains("Location: http://agent-portal.example/"))
        assertTrue(http("GET", "/api/info").contains("{\"ssid\":\"Free Wi-Fi\",\"lang\":\"en\",\"landing\":\"/welcome\"}"))
        assertTrue(http("GET", "/").contains("<"))
        assertTrue(http("GET", "/api/internet").contains("{\"mode\":\"limited\",\"minutes\":30,\"mb\":100}"))
        assertTrue(http("POST", "/api/internet").contains("{\"ok\":false,\"reason\":\"unknown_client\""))
    }

    @Test fun talkPostsAreKeptAndBadOnesRefused() {
        tick(manifest())
        // The text " hello " is read back trimmed as "hello".
        val ok = http("POST", "/api/thread", body = """{"id":"abcdefgh12345678","msgId":"msg-0001","text":" hello ","lang":"en"}""")
        assertTrue(ok, ok.contains("{\"ok\":true}"))
        // "BAD" does not have the form of a thread id, so postMessage returns bad_id and the
        // server answers 400.
        val bad = http("POST", "/api/thread", body = """{"id":"BAD","msgId":"msg-0002","text":"hi"}""")
        assertTrue(bad.startsWith("HTTP/1.1 400") && bad.contains("{\"error\":\"bad_id\"}"))
        assertTrue(http("GET", "/api/thread?id=abcdefgh12345678")
            .contains("[{\"id\":\"msg-0001\",\"author\":\"visitor\",\"text\":\"hello\",\"ts\":"))
    }

    @Test fun portalEventsAreLoggedOncePerSession() {
        tick(manifest())
        val before = EventLog(app).pending()
        // Each http call is a new connection that sends no sid cookie, so each request opens a new
        // session.
        repeat(2) { http("POST", "/api/event", body = """{"type":"page_view","meta":{"seconds":3}}""") }
        val logged = EventLog(app).take(1000).filter { it.type == "page_view" }
        assertEquals(before + 2, EventLog(app).pending())   // two requests without a cookie are two sessions
        // The meta value seconds 3 is recorded as the event's value 3.0.
        assertEquals(3.0, logged.first().value)
    }

    @Test fun radioPlaysTheCachedProgramOfTheHour() {
        val id = "prg_0123456789abcdef"
        // Only the first program has a file on disk, so it alone counts as cached.
        File(app.filesDir, "content/radio/$id.mp3").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val now = java.time.LocalDateTime.now()
        val program = RadioProgram(id, "Morning", "music", "en", 7200.0, "00", 3, "/r.mp3")
        val other = program.copy(id = "prg_fedcba9876543210", title = "Not cached")
        // Both items start at the top of the current hour. The cached one lasts 7200 s, so it is
        // playing at any minute, and RadioClock drops the uncached one even though it starts at
        // the same time.
        val at = "%02d:00".format(now.hour)
        tick(manifest(radio = Radio(listOf(program, other), listOf(RadioDay(now.toLocalDate().toString(),
            listOf(RadioItem(at, id, 7200.0, "b1"), RadioItem(at, other.id, 60.0)))))))
        val radio = http("GET", "/api/radio")
        assertTrue(radio, radio.contains("\"now\":{\"id\":\"$id\",\"title\":\"Morning\",\"kind\":\"music\",\"block\":\"b1\",\"offset\":"))
        val offset = Regex("\"offset\":(\\d+)").find(radio)!!.groupValues[1].toInt()
        // offset is seconds since the hour began. The 0..5 margin covers the time between now and
        // the request.
        assertTrue(offset - (now.minute * 60 + now.second) in 0..5)
        assertTrue(http("GET", "/radio/$id.mp3").startsWith("HTTP/1.1 200"))
        // The uncached program has no file, so its URL gives 404.
        assertTrue(http("GET", "/radio/${other.id}.mp3").startsWith("HTTP/1.1 404"))
    }
}
