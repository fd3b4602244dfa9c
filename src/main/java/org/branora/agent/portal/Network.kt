/*
 * Locates the hotspot interface and its IPv4 address. findApInterface runs "ip -4 -o addr show"
 * through RootShell.sh, falls back to RootShell.run when that result is not ok, and hands the
 * output to parseApInterface, which returns the first line matching AP_NAME or null.
 */
package org.branora.agent.portal

import org.branora.agent.sys.RootShell

object Network {

    // Interface names used for the hotspot AP on various ROMs.
    private val AP_NAME = Regex("""^(ap\d*|swlan\d*|softap\d*|wlan[1-9]|wigig\d*|ap_br_\w+)$""")

    /** Parses `ip -4 -o addr show` output; the first interface whose name looks
     *  like a hotspot AP wins. */
    fun parseApInterface(ipAddrOutput: String): ApInterface? =
        ipAddrOutput.lineSequence().mapNotNull { line ->
            Regex("""^\d+:\s+([\w.@-]+)\s+inet\s+([\d.]+)/""").find(line.trim())?.let { m ->
                val name = m.groupValues[1].substringBefore('@')
                // The "@" suffix is stripped first, so "ap0@wlan0" is matched as "ap0"; the
                // sequence is lazy, so no line after the first match is parsed.
                if (AP_NAME.matches(name)) ApInterface(name, m.groupValues[2]) else null
            }
        }.firstOrNull()

    /** Returns null when no AP interface is up. */
    fun findApInterface(): ApInterface? =
        (RootShell.sh("ip -4 -o addr show").takeIf { it.ok } ?: RootShell.run("ip -4 -o addr show"))
            .let { parseApInterface(it.out) }
}

/** The hotspot interface and its IPv4 address, e.g. ("ap0", "192.168.43.1"). */
data class ApInterface(val name: String, val ip: String)
