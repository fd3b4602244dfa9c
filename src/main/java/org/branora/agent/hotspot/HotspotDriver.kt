/*
 * Abstracts how the hotspot is brought up and torn down; start returns whether the hotspot is
 * considered running.
 */
package org.branora.agent.hotspot

/** Common interface for the ways the hotspot can be brought up. */
interface HotspotDriver {
    val name: String          // "cmd-wifi" | "manual"
    val canSetSsid: Boolean   // whether start() applies the given SSID
    fun start(ssid: String): Boolean
    fun stop()
}
