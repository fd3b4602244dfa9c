/*
 * Tests InternetGate's refusals and its metering against a system state directory named by
 * STUB_STATE, where iptables chains and per-address byte counters are plain files. clean empties
 * that directory before each test, so no firewall rules or byte counts carry over. The policy
 * allows 1 MB per session, 2 MB per user per day and 3 MB per station per day. The metering test
 * walks sessions up to each of these caps in turn.
 */
package org.branora.agent

import java.io.File
import org.branora.agent.net.InternetPolicy
import org.branora.agent.portal.Firewall
import org.branora.agent.portal.InternetGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GateTest {
    /**
     * STUB_STATE must be set: File(null) throws.
     */
    private val state = File(System.getenv("STUB_STATE"))
    private val gate by lazy { InternetGate(RuntimeEnvironment.getApplication()) }
    private val policy = InternetPolicy(perSessionMb = 1, perUserDailyMb = 2, dailyMb = 3)
    private fun fwd() = File(state, "iptables/filter/GS_FWD").readText()

    @Before fun clean() { state.deleteRecursively(); state.mkdirs() }

    @Test fun grantsAreRefusedWithoutFirewallUplinkOrClient() {
        assertEquals("firewall", gate.grant("127.0.0.5", "aa:00", policy, "limited").reason)
        assertEquals("offline", gate.grant("127.0.0.5", "aa:00", policy, "offline").reason)
        assertEquals("unknown_client", gate.grant("127.0.0.5", null, policy, "limited").reason)
        // In "uncontrolled" mode a grant succeeds even without a MAC address.
        assertTrue(gate.grant("127.0.0.5", null, policy, "uncontrolled").ok)
    }

    @Test fun sessionsAreMeteredClosedAndCappedPerUserAndStation() {
        assertTrue(Firewall.apply("ap0", "127.0.0.0/24", true, 2000, "wlan0"))
        val g = gate.grant("127.0.0.5", "AA:00", policy, "limited")
        assertEquals(InternetGate.Grant(true, minutes = 30, mb = 1), g)
        assertTrue(fwd().contains("-s 127.0.0.5 -j ACCEPT") && fwd().contains("-d 127.0.0.5 -j ACCEPT"))
        assertTrue(gate.allowed("127.0.0.5"))
        File(state, "bytes").writeText("127.0.0.5 500000\n")
        // 500000 bytes is under the 1 MB (1048576 bytes) session cap, so nothing closes. At
        // exactly 1048576 bytes the session is closed, its ACCEPT rules are removed, and its byte
        // count is returned.
        assertEquals(emptyList<Long>(), gate.poll(policy, "limited"))
        File(state, "bytes").writeText("127.0.0.5 1048576\n")
        assertEquals(listOf(1048576L), gate.poll(policy, "limited"))
        assertFalse(fwd().contains("127.0.0.5") || gate.allowed("127.0.0.5"))
        // "AA:00" and "aa:00" count as one user, who has used 1 of 2 MB.
        assertTrue(gate.grant("127.0.0.5", "aa:00", policy, "limited").ok)   // the same user, another session
        File(state, "bytes").writeText("127.0.0.5 1048576\n")
        gate.poll(policy, "limited")
        // Two 1 MB sessions reach this user's 2 MB daily cap, so a new address with the same MAC
        // is refused.
        assertEquals("user_limit", gate.grant("127.0.0.6", "aa:00", policy, "limited").reason)
        assertTrue(gate.grant("127.0.0.7", "bb:00", policy, "limited").ok)
        File(state, "bytes").writeText("127.0.0.7 1048576\n")
        gate.poll(policy, "limited")
        // Three closed 1 MB sessions, two from aa:00 and one from bb:00, make the station's 3 MB
        // daily total.
        assertEquals(3 * InternetGate.MB, gate.dailyBytes)
        assertEquals("daily_limit", gate.grant("127.0.0.8", "cc:00", policy, "limited").reason)
        // A new InternetGate reads the same total, so the daily count outlives the instance.
        assertEquals(3 * InternetGate.MB, InternetGate(RuntimeEnvironment.getApplication()).dailyBytes)
    }
}
