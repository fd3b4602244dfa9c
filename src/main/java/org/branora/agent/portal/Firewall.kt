/*
 * Builds and applies the iptables and ip6tables shell commands that confine hotspot guests on one
 * interface. rules() assembles the full ordered list: a NAT redirect chain, a host input chain, a
 * forward chain whose guard rules come from fwdGuards(), and, only when online with a known subnet
 * and uplink, masquerading plus a policy-routing rule. apply() runs that list as one root shell
 * call and clear() detaches it again. Each custom chain is created if absent and flushed
 * before it is refilled, and each jump is inserted only when -C finds it missing, so repeated
 * applies replace rules instead of stacking them.
 */
package org.branora.agent.portal

import org.branora.agent.sys.RootShell

/**
 * iptables rules that confine guests on the AP interface: DNS and HTTP are
 * redirected to the local resolver and portal, host access is limited to a few
 * services, and forwarding is either rate-limited (online) or dropped.
 */
object Firewall {

    const val HTTP_PORT = 8080
    const val DNS_PORT = 5353
    const val MAX_CONN_PER_IP = 24
    const val PRE_ALLOW_POS = 3

    val PRIVATE = listOf(
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
        "169.254.0.0/16", "100.64.0.0/10", "224.0.0.0/4"
    )

    val FWD_ALLOW_POS = PRIVATE.size + 1 + 1 + 1 + 1

    fun rules(iface: String, subnet: String?, online: Boolean, rateKbps: Int, uplinkIface: String?): List<String> = buildList {
        // ── NAT: DNS → local resolver, TCP/80 → portal ──
        add("iptables -t nat -N GS_PRE 2>/dev/null; iptables -t nat -F GS_PRE")
        // Only UDP is matched here, so TCP queries to port 53 are not redirected by this chain.
        add("iptables -t nat -A GS_PRE -p udp --dport 53 -j REDIRECT --to-ports $DNS_PORT")
        // locally addressed HTTP first, then everything else on :80
        add("iptables -t nat -A GS_PRE -p tcp --dport 80 -m addrtype --dst-type LOCAL -j REDIRECT --to-ports $HTTP_PORT")
        // Catch-all for the remaining TCP/80 traffic, whatever its destination, so a guest's
        // request to any outside web address reaches the portal.
        add("iptables -t nat -A GS_PRE -p tcp --dport 80 -j REDIRECT --to-ports $HTTP_PORT")
        // -C tests for the jump and the insert runs only when it is missing, which keeps a single
        // copy at the top of PREROUTING.
        add("iptables -t nat -C PREROUTING -i $iface -j GS_PRE 2>/dev/null || iptables -t nat -I PREROUTING -i $iface -j GS_PRE")

        // ── INPUT: AP → local services (DHCP, DNS, HTTP, ping) ──
        add("iptables -N GS_IN 2>/dev/null; iptables -F GS_IN")
        add("iptables -A GS_IN -p tcp --dport 853 -j REJECT")                 // block DoT (force plain DNS)
        // Replies on connections already accepted return early, so the per-source limits below act
        // only on new traffic.
        add("iptables -A GS_IN -m conntrack --ctstate ESTABLISHED,RELATED -j RETURN")
        add("iptables -A GS_IN -p udp --dport 67 -j RETURN")
        // The destination is DNS_PORT rather than 53 because the NAT redirect in PREROUTING
        // rewrites it before INPUT sees it; above 50 packets/s with a burst of 100 per source,
        // packets fall through to the final DROP.
        add("iptables -A GS_IN -p udp --dport $DNS_PORT -m hashlimit --hashlimit-upto 50/sec --hashlimit-burst 100 --hashlimit-mode srcip --hashlimit-name gs_dns -j RETURN")
        // A new connection that would exceed 24 open connections from one address is reset;
        // connections under the limit continue to the next rule.
        add("iptables -A GS_IN -p tcp --dport $HTTP_PORT --syn -m connlimit --connlimit-above $MAX_CONN_PER_IP -j REJECT --reject-with tcp-reset")
        add("iptables -A GS_IN -p tcp --dport $HTTP_PORT -j RETURN")
        add("iptables -A GS_IN -p icmp --icmp-type echo-request -m limit --limit 5/sec -j RETURN")
        // Anything not returned by an earlier rule ends here, so the chain acts as an allow list.
        add("iptables -A GS_IN -j DROP")
        add("iptables -C INPUT -i $iface -j GS_IN 2>/dev/null || iptables -I INPUT -i $iface -j GS_IN")
        // block IPv6 from the AP to the host
        add("ip6tables -C INPUT -i $iface -p tcp -j DROP 2>/dev/null || ip6tables -I INPUT -i $iface -p tcp -j DROP")
        // Only TCP and UDP are dropped on IPv6.
        add("ip6tables -C INPUT -i $iface -p udp -j DROP 2>/dev/null || ip6tables -I INPUT -i $iface -p udp -j DROP")

        // ── FORWARD: guards → rate → drop ──
        add("iptables -N GS_FWD 2>/dev/null; iptables -F GS_FWD")
        // Guards are appended first so private destinations and SMTP are dropped before the rate
        // rule is reached.
        fwdGuards(iface).forEach { add(it) }
        if (online) {
            // Converts kbit/s to packets/s assuming 1400-byte packets, e.g. 2000 kbps gives
            // 2,000,000 / 8 / 1400 = 178 pps with a burst of 356; the Long avoids Int overflow,
            // and the floor of 10 covers zero or tiny rates.
            val pps = (rateKbps * 1000L / 8 / 1400).coerceAtLeast(10)
            // Matched per guest address on the way out to the AP, so it limits download traffic
            // for each client.
            add("iptables -A GS_FWD -o $iface -m hashlimit --hashlimit-above ${pps}/sec --hashlimit-burst ${pps * 2} --hashlimit-mode dstip --hashlimit-name gs_rate -j DROP")
        } else add("iptables -A GS_FWD -j DROP -m comment --comment offline")
        add("iptables -A GS_FWD -j DROP")
        add("iptables -C FORWARD -i $iface -j GS_FWD 2>/dev/null || iptables -I FORWARD -i $iface -j GS_FWD")
        // Both directions share the same chain.
        add("iptables -C FORWARD -o $iface -j GS_FWD 2>/dev/null || iptables -I FORWARD -o $iface -j GS_FWD")
        add("ip6tables -C FORWARD -i $iface -j DROP 2>/dev/null || ip6tables -I FORWARD -i $iface -j DROP")

        // ── NAT egress when online ──
        if (online && subnet != null && uplinkIface != null) {
            // Kernel forwarding must be on for the masqueraded traffic to pass.
            add("echo 1 > /proc/sys/net/ipv4/ip_forward")
            add("iptables -t nat -N GS_POST 2>/dev/null; iptables -t nat -F GS_POST")
            add("iptables -t nat -A GS_POST -s $subnet -o $uplinkIface -j MASQUERADE")
            add("iptables -t nat -C POSTROUTING -j GS_POST 2>/dev/null || iptables -t nat -I POSTROUTING -j GS_POST")
            // policy routing: the AP subnet uses the uplink's routing table
            add("ip rule del from $subnet priority 17999 2>/dev/null; ip rule add from $subnet lookup $uplinkIface priority 17999")
        }
    }

    /**
     * Appends to GS_FWD, so the chain must already exist and be flushed, as rules() ensures; it
     * yields PRIVATE.size + 2 commands.
     */
    fun fwdGuards(iface: String) = buildList {
        add("iptables -A GS_FWD -i $iface -o $iface -j DROP")                 // no AP-client ↔ AP-client
        PRIVATE.forEach { add("iptables -A GS_FWD -i $iface -d $it -j DROP") }
        // no outbound SMTP from the AP
        add("iptables -A GS_FWD -i $iface -p tcp --dport 25 -j DROP")
    }

    fun apply(iface: String, subnet: String?, online: Boolean, rateKbps: Int, uplinkIface: String?): Boolean =
        RootShell.run(rules(iface, subnet, online, rateKbps, uplinkIface).joinToString(" ; ")).ok

    fun clear(iface: String) {
        RootShell.run(listOf(
            "iptables -t nat -D PREROUTING -i $iface -j GS_PRE",
            "iptables -D INPUT -i $iface -j GS_IN",
            "iptables -D FORWARD -i $iface -j GS_FWD",
            "iptables -D FORWARD -o $iface -j GS_FWD",
            "ip6tables -D FORWARD -i $iface -j DROP",
            "ip6tables -D INPUT -i $iface -p tcp -j DROP",
            "ip6tables -D INPUT -i $iface -p udp -j DROP",
            "iptables -t nat -D POSTROUTING -j GS_POST",
            "iptables -t nat -F GS_POST",
            "ip rule del priority 17999"
        ).joinToString(" ; "))
    }

    fun subnetOf(ip: String): String = ip.substringBeforeLast('.') + ".0/24"
}
