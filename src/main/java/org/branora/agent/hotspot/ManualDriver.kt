/*
 * Driver for devices without root: start always reports success and ignores the requested SSID.
 */
package org.branora.agent.hotspot

/**
 * No root: the user runs the hotspot themselves, so start and stop do nothing.
 */
class ManualDriver : HotspotDriver {
    override val name = "manual"
    override val canSetSsid = false
    override fun start(ssid: String) = true
    override fun stop() {}
}
