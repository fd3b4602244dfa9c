/*
 * Describes the current default network using its capabilities and link properties from
 * ConnectivityManager. It returns the transport kind, the interface name and the IPv4 DNS servers,
 * or null when any lookup step finds nothing.
 */
package org.branora.agent.sys

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address

/**
 * Snapshot of the active uplink plus the DNS servers it is handing out.
 */
object Uplink {

    data class Info(
        /** Coarse bucket for the UI: one of "sim", "wifi", "ethernet", or "other". */
        val kind: String,
        /** The network interface name (e.g. "rmnet_data1", "wlan0"), or null when unresolved. */
        val iface: String?,
        /** IPv4 DNS servers the active network advertises. */
        val dns: List<String> = emptyList(),
    )

    /**
     * The current default network as an [Info], or null when there is no internet-capable network.
     */
    fun current(ctx: Context): Info? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null
        /**
         * A network without the internet capability counts as no uplink.
         */
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null

        /**
         * Cellular is checked first, so a network reporting several transports gets the earliest
         * matching label.
         */
        val kind = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "sim"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }

        val lp = cm.getLinkProperties(network)
        /**
         * IPv6 resolvers are dropped; missing link properties yield an empty list and a null
         * interface.
         */
        val dns = lp?.dnsServers.orEmpty().filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }
        return Info(kind = kind, iface = lp?.interfaceName, dns = dns)
    }
}
