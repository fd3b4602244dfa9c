/*
 * Brings the hotspot up through root shell `cmd wifi` commands, trying each candidate verb in turn
 * and remembering the one that succeeded so stop() can target only that verb.
 */
package org.branora.agent.hotspot

import android.os.Build
import org.branora.agent.sys.RootShell

/**
 * Root driver via `cmd wifi`: tries start-lohs (Android 13+) before start-softap,
 * and stops with the matching stop- verb.
 */
class CmdWifiDriver : HotspotDriver {
    override val name = "cmd-wifi"
    override val canSetSsid = true

    private val verbs: List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf("lohs", "softap")
        else listOf("softap")

    private var activeVerb: String? = null
    var lastOutput: String = ""
        private set

    override fun start(ssid: String): Boolean {
        // Clears any earlier session before starting a new one.
        stop()
        for (verb in verbs) {
            val r = RootShell.run("cmd wifi start-$verb ${RootShell.q(ssid)} open -b 2")
            // Holds only the output of the most recent attempt, so after a failure it shows the
            // last verb tried.
            lastOutput = r.out
            // A successful exit is not enough on its own: output containing "error" or "unknown"
            // also counts as failure, and the next verb is tried.
            if (r.ok && !r.out.contains("error", ignoreCase = true) &&
                !r.out.contains("unknown", ignoreCase = true)
            ) {
                activeVerb = verb
                return true
            }
        }
        return false
    }

    override fun stop() {
        // Without a known active verb, stop every candidate.
        val toStop = activeVerb?.let { listOf(it) } ?: verbs
        toStop.forEach { v -> RootShell.run("cmd wifi stop-$v") }
        activeVerb = null
    }
}
