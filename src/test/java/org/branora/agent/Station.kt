/*
 * Gives each Robolectric test a fresh AgentService on a simulated Wi-Fi uplink and lets the test
 * run the service's tick on demand. Before each test the state directory is emptied, the uplink is
 * set, the static status is cleared and the service is created. A test then hands tick a Manifest
 * and checks the hotspot and iptables files under state, adding entries to the neighbour table
 * with neighbour.
 */
package org.branora.agent

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import org.branora.agent.net.DeviceInfo
import org.branora.agent.net.Manifest
import org.branora.agent.net.PlanSlot
import org.branora.agent.net.Policy
import org.branora.agent.net.Radio
import org.branora.agent.net.SsidDef
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Runs AgentService under Robolectric on a Wi-Fi uplink whose resolver is 127.0.0.1; tests drive its tick. */
abstract class Station {
    /**
     * Directory named by the STUB_STATE environment variable; it is wiped and recreated before
     * each test.
     */
    val state = File(System.getenv("STUB_STATE"))
    val app = RuntimeEnvironment.getApplication()
    lateinit var controller: ServiceController<AgentService>
    val service: AgentService get() = controller.get()

    @Before fun startService() {
        state.deleteRecursively(); state.mkdirs()
        wifiUplink()
        // Clearing the static status first means the wait below cannot be satisfied by a value
        // left over from an earlier test in the same JVM.
        AgentService::class.java.getDeclaredField("status").apply { isAccessible = true }.set(null, "")
        controller = Robolectric.buildService(AgentService::class.java).create()
        // the service's own first tick finds no manifest; its next one is 30 s away
        while (AgentService.status != "Ждёт первой синхронизации") Thread.sleep(10)
    }

    @After fun stopService() { controller.destroy() }

    fun manifest(ssid: String? = "s1", status: String = "active", policy: Policy = Policy(), radio: Radio = Radio()) = Manifest(
        DeviceInfo("dev1", status, "stable", "en", "XX"), policy,
        ssids = listOf(SsidDef("s1", "Free Wi-Fi", "en", "/welcome"), SsidDef("s2", "News Point", "en")),
        plan = listOf(PlanSlot(LocalDate.now().toString(), "00:00", "24:00", ssid, "exp1")), radio = radio)

    fun tick(m: Manifest) {
        // Sets the service's private manifest field and calls its private tick directly, so each
        // call runs one tick synchronously instead of waiting on the service's own schedule.
        AgentService::class.java.getDeclaredField("manifest").apply { isAccessible = true }.set(service, m)
        AgentService::class.java.getDeclaredMethod("tick").apply { isAccessible = true }.invoke(service)
    }

    companion object {
        /** The phone's default network: Wi-Fi on wlan0, with its resolver on this machine. */
        fun wifiUplink() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            val net = cm.activeNetwork!!
            shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            // wlan0 is the interface that the MASQUERADE rule checked in TickTest names.
            shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
                interfaceName = "wlan0"; setDnsServers(listOf(InetAddress.getByName("127.0.0.1")))
            })
        }
    }

    /**
     * Null when there is no hotspot file, otherwise its trimmed text, such as "lohs Free Wi-Fi".
     */
    fun onAir(): String? = File(state, "hotspot").takeIf { it.exists() }?.readText()?.trim()
    /**
     * Returns an empty string rather than null for a missing chain, so contains checks simply
     * fail.
     */
    fun rules(table: String, chain: String) = File(state, "iptables/$table/$chain").takeIf { it.exists() }?.readText().orEmpty()
    /**
     * Each call appends one line on ap0; nothing here truncates the file, so entries build up
     * until startService wipes state.
     */
    fun neighbour(ip: String, mac: String) = File(state, "neigh").appendText("$ip dev ap0 lladdr $mac REACHABLE\n")
}
