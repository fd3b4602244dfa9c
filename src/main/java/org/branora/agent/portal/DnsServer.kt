/*
 * A UDP DNS listener: one daemon thread receives each query and sends back whatever the handler
 * returns for it; a null from the handler leaves the query unanswered.
 */
package org.branora.agent.portal

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class DnsServer(private val port: Int, private val handler: (ByteArray, Int, InetAddress) -> ByteArray?) {
    @Volatile private var socket: DatagramSocket? = null

    fun start() {
        val s = DatagramSocket(port).also { socket = it }
        thread(isDaemon = true, name = "dns-$port") {
            val buf = ByteArray(1500)
            while (!s.isClosed) {
                // one bad packet or failed handler never ends the loop; close() does
                runCatching {
                    val p = DatagramPacket(buf, buf.size)
                    s.receive(p)
                    handler(buf, p.length, p.address)?.let { s.send(DatagramPacket(it, it.size, p.socketAddress)) }
                }
            }
        }
    }

    fun stop() {
        socket?.close()
    }
}
