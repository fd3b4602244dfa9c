/*
 * Checks, one synchronous tick at a time, how AgentService turns a Manifest and the phone's
 * condition into hotspot and firewall state. The cases are the planned SSID going on air behind
 * the GS_ chains, an SSID change held back while a client is attached, pause and kill, and an
 * overheat cutoff. Each test first ticks an active manifest so the hotspot is up, then changes one
 * input.
 */
package org.branora.agent

import android.content.Intent
import android.os.BatteryManager
import java.io.File
import org.branora.agent.net.InternetPolicy
import org.branora.agent.net.Policy
import org.branora.agent.net.SsidChangePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TickTest : Station() {

    @Test fun planPutsSsidOnAirBehindTheFirewall() {
        tick(manifest())
        assertEquals("lohs Free Wi-Fi", onAir())
        assertTrue(AgentService.status, AgentService.status.startsWith("В эфире: «Free Wi-Fi» · клиентов: 0 · интернет: wifi"))
        assertTrue(rules("filter", "FORWARD").contains("-i ap0 -j GS_FWD"))
        assertTrue(rules("nat", "PREROUTING").contains("-i ap0 -j GS_PRE"))
        assertTrue(rules("nat", "GS_POST").contains("-s 127.0.0.0/24 -o wlan0 -j MASQUERADE"))
        // offline, the first rule that every guest packet meets drops it
        tick(manifest(policy = Policy(internet = InternetPolicy(mode = "offline"))))
        assertTrue(rules("filter", "GS_FWD").lines().first { it.startsWith("-j ") }.startsWith("-j DROP"))
    }

    @Test fun ssidChangeWaitsForClientsUpToTheLimit() {
        tick(manifest())
        neighbour("127.0.0.9", "aa:bb:cc:dd:ee:09")
        // A second tick after adding the neighbour means one client is on ap0 when the switch to
        // s2 is requested.
        tick(manifest())
        tick(manifest("s2"))
        // Under the default SsidChangePolicy, the attached client keeps s1 on air.
        assertEquals("lohs Free Wi-Fi", onAir())
        // A zero-minute defer limit lets the change through at once despite the client.
        tick(manifest("s2", policy = Policy(ssidChange = SsidChangePolicy(maxDeferMinutes = 0))))
        assertEquals("lohs News Point", onAir())
    }

    @Test fun pauseAndKillGoOffAirAndKillWipesContent() {
        tick(manifest())
        tick(manifest(status = "paused"))
        assertNull(onAir())
        assertEquals("Пауза", AgentService.status)
        assertFalse(rules("filter", "FORWARD").contains("GS_FWD"))
        val pack = File(app.filesDir, "content/news_en/v1/a.html").apply { parentFile!!.mkdirs(); writeText("x") }
        // This returns the device to active first, so the kill is tested from an on-air state.
        tick(manifest())
        tick(manifest(status = "killed"))
        assertNull(onAir())
        assertEquals("Отключено сервером", AgentService.status)
        assertFalse(pack.exists())
    }

    @Test fun heatPausesTheHotspotUntilItCools() {
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 460 means 46.0°C.
        fun battery(tenths: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
        tick(manifest())
        battery(460); tick(manifest())
        assertNull(onAir())
        assertTrue(AgentService.status.startsWith("Перегрев 46.0°C"))
        // At 42.0°C the hotspot stays off; only 39.0°C brings it back.
        battery(420); tick(manifest())
        assertNull(onAir())
        battery(390); tick(manifest())
        assertEquals("lohs Free Wi-Fi", onAir())
    }
}
