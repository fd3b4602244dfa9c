/*
 * Counts the hotspot's clients from the kernel's neighbour table and tells which of them are new
 * since the segment began, so that each client's connection is counted once per SSID segment.
 */
package org.branora.agent.portal

import org.branora.agent.sys.RootShell

class ClientTracker {
    private val seen = HashSet<String>()

    /** (clients on [iface] now, how many of them were not seen before in this segment). */
    @Synchronized
    fun poll(iface: String): Pair<Int, Int> {
        val macs = neigh("dev ${RootShell.q(iface)}").lineSequence()
            .filter { "FAILED" !in it }
            .mapNotNull { LLADDR.find(it)?.groupValues?.get(1)?.lowercase() }.toSet()
        return macs.size to macs.count { seen.add(it) }
    }

    @Synchronized
    fun resetSegment() = seen.clear()

    companion object {
        private val LLADDR = Regex("""lladdr\s+([0-9a-fA-F:]{17})""")

        /** The MAC address of the neighbour at [ip], or null when the table has none. */
        fun macOf(ip: String): String? = LLADDR.find(neigh(RootShell.q(ip)))?.groupValues?.get(1)

        // as Network.findApInterface: unprivileged first, root when that fails
        private fun neigh(args: String): String =
            (RootShell.sh("ip neigh show $args").takeIf { it.ok } ?: RootShell.run("ip neigh show $args")).out
    }
}
