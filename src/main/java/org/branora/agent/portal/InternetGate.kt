package org.branora.agent.portal

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate

import org.branora.agent.net.InternetPolicy
import org.branora.agent.sys.RootShell

/**
 * each session holds an agreed ceiling (bytes) under the internet cap: a user
 * may not download more than this; when reached the agent revokes the flow.
 * usage is metered per user, daily and monthly. grants are refused once the
 * station ceiling is reached. state persists so a restart keeps accounting.
 */
class InternetGate(ctx: Context) {

    data class Session(
        val ip: String,
        val user: String,            // hashed mac — never stored raw
        val deadlineMs: Long,
        val allowedBytes: Long,      // ceiling agreed at grant
        var usedBytes: Long = 0L,    // metered cumulative
        var baseBytes: Long = 0L,    // offset added to counters after a rule rebuild
    )

    private val sp: SharedPreferences = ctx.getSharedPreferences("internet", Context.MODE_PRIVATE)
    private val sessions = mutableMapOf<String, Session>()

    // metering — closed usage still counts toward limits after revoke
    private var dayKey = sp.getString("day", "") ?: ""
    private var dayClosed = sp.getLong("dayBytes", 0L)
    private var monthKey = sp.getString("month", "") ?: ""
    private var monthClosed = sp.getLong("monthBytes", 0L)
    private val userBytes = decodeUsers(sp.getString("users", "") ?: "")

    data class Grant(val ok: Boolean, val reason: String? = null,
                     val minutes: Int = 0, val mb: Int = 0)

    val dailyBytes: Long get() = synchronized(this) { dayClosed + sessions.values.sumOf { it.usedBytes } }
    val monthlyBytes: Long get() = synchronized(this) { monthClosed + sessions.values.sumOf { it.usedBytes } }
    val activeSessions: Int get() = synchronized(this) { sessions.size }
    fun allowed(ip: String): Boolean = synchronized(this) { sessions.containsKey(ip) }

    /** per-user usage = closed base + current session; refused once the
     * agreed ceiling is reached. station-wide daily/monthly across all users. */
    @Synchronized
    fun grant(ip: String, mac: String?, p: InternetPolicy, mode: String): Grant {
        if (mode == "offline") return Grant(false, "offline")
        if (mode == "uncontrolled") return Grant(true)
        if (mac == null) return Grant(false, "unknown_client")
        rollPeriods()
        val limited = mode == "limited"
        if (limited && dailyBytes >= p.dailyMb * MB) return Grant(false, "daily_limit")
        if (limited && monthlyBytes >= p.monthlyMb * MB) return Grant(false, "monthly_limit")
        sessions[ip]?.let { return Grant(true, minutes = minutesLeft(it), mb = mbLeft(it)) }
        val user = hash(mac)
        val userLeft = p.perUserDailyMb * MB - usedByUser(user)
        if (userLeft <= 0) return Grant(false, "user_limit")
        val now = System.currentTimeMillis()
        val minutes = if (limited) p.perSessionMinutes else 720
        val allowed = minOf(userLeft, if (limited) p.perSessionMb * MB else Long.MAX_VALUE)
        if (!RootShell.run(allowRules(ip).joinToString(" ; ")).ok) return Grant(false, "firewall")
        val s = Session(ip, user, now + minutes * 60_000L, allowed)
        sessions[ip] = s
        return Grant(true, minutes = minutes, mb = mbLeft(s))
    }

    private fun usedByUser(user: String): Long =
        (userBytes[user] ?: 0L) + sessions.values.filter { it.user == user }.sumOf { it.usedBytes }

    /** rebuild rules + base counters after an external flush; if the rules fail, the sessions
     * close and their metered bytes are returned */
    @Synchronized
    fun restore(): List<Long> {
        sessions.values.forEach { it.baseBytes = it.usedBytes }
        if (sessions.isNotEmpty() && !RootShell.run(sessions.keys.flatMap { allowRules(it) }.joinToString(" ; ")).ok)
            return revokeAll()
        return emptyList()
    }

    /** expired / over-ceiling / over-station / mode-killed → close. meters. */
    @Synchronized
    fun poll(p: InternetPolicy, mode: String): List<Long> {
        if (sessions.isEmpty()) return emptyList()
        rollPeriods()
        val counters = parseCounters(RootShell.run("iptables -L GS_FWD -v -x -n").out)
        val now = System.currentTimeMillis()
        val limited = mode == "limited"
        sessions.values.forEach { s ->
            counters[s.ip]?.let { s.usedBytes = s.baseBytes + it }
        }
        val overStation = limited &&
            (dailyBytes >= p.dailyMb * MB || monthlyBytes >= p.monthlyMb * MB)
        return sessions.values.toList()
            .filter {
                mode == "offline" || mode == "uncontrolled" ||
                    overStation || now >= it.deadlineMs || it.usedBytes >= it.allowedBytes
            }
            .map { close(it) }
    }

    @Synchronized
    fun revokeAll(): List<Long> = sessions.values.toList().map { close(it) }

    /** metered; clears the entry; accounting persists after revoke */
    private fun close(s: Session): Long {
        RootShell.run(allowRules(s.ip).joinToString(" ; ") { deleteRule(it) })
        sessions.remove(s.ip); dayClosed += s.usedBytes; monthClosed += s.usedBytes
        userBytes[s.user] = (userBytes[s.user] ?: 0L) + s.usedBytes
        save()
        return s.usedBytes
    }

    private fun rollPeriods() {
        val today = LocalDate.now().toString()
        if (today != dayKey) { dayKey = today; dayClosed = 0L; userBytes.clear(); salt = newSalt() }
        val month = today.substring(0, 7)
        if (month != monthKey) { monthKey = month; monthClosed = 0L }
        save()
    }

    private var salt: String = sp.getString("salt", null) ?: newSalt()

    private fun save() {
        sp.edit().putString("day", dayKey).putLong("dayBytes", dayClosed)
            .putString("month", monthKey).putLong("monthBytes", monthClosed)
            .putString("salt", salt)
            .putString("users", encodeUsers(userBytes)).apply()
    }

    /** sha256(daily_salt || mac)[:16] → stable for a device within a day,
     * unlinkable across days once the salt rotates. mac never persisted raw. */
    private fun hash(mac: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(salt.toByteArray()); md.update(mac.lowercase().toByteArray())
        return md.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    private fun minutesLeft(s: Session): Int =
        ((s.deadlineMs - System.currentTimeMillis()) / 60_000).toInt().coerceAtLeast(0)

    private fun mbLeft(s: Session): Int =
        if (s.allowedBytes == Long.MAX_VALUE) 0
        else ((s.allowedBytes - s.usedBytes) / MB).toInt().coerceAtLeast(0)

    companion object {
        const val MB = 1_048_576L

        /** 16 random bytes — per-day rotation input for the user key */
        private fun newSalt(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

        /** resolved access: uplink reality intersected with configured mode.
         * uncontrolled = uplink up without root → allow all (no enforcement). */
        fun effectiveMode(p: InternetPolicy, uplinkUp: Boolean, root: Boolean): String = when {
            !uplinkUp -> "offline"
            !root -> "uncontrolled"
            p.mode == "offline" -> "offline"
            p.mode == "free" -> "free"
            else -> "limited"
        }

        /** firewall rules that let a client ip through */
        fun allowRules(ip: String): List<String> = listOf(
            "iptables -t nat -I GS_PRE ${Firewall.PRE_ALLOW_POS} -s $ip -j RETURN",
            "iptables -I GS_FWD ${Firewall.FWD_ALLOW_POS} -s $ip -j ACCEPT",
            "iptables -I GS_FWD ${Firewall.FWD_ALLOW_POS} -d $ip -j ACCEPT",
        )

        fun deleteRule(insert: String): String =
            insert.replace(Regex("""-I (\S+) \d+"""), "-D $1")

        /** parse the counter listing into bytes per client ip (summed accepts).
         * columns: pkts bytes target prot opt in out source destination */
        fun parseCounters(text: String): Map<String, Long> {
            val out = HashMap<String, Long>()
            for (line in text.lineSequence()) {
                val f = line.trim().split(Regex("\\s+"))
                if (f.size < 9 || f[2] != "ACCEPT") continue
                val bytes = f[1].toLongOrNull() ?: continue
                val ip = when {
                    f[7] != "0.0.0.0/0" -> f[7]
                    f[8] != "0.0.0.0/0" -> f[8]
                    else -> continue
                }
                out[ip] = (out[ip] ?: 0L) + bytes
            }
            return out
        }

        private fun decodeUsers(s: String): HashMap<String, Long> {
            val m = HashMap<String, Long>()
            s.split(';').filter { '=' in it }.forEach {
                val (k, v) = it.split('=')
                m[k] = v.toLongOrNull() ?: 0L
            }
            return m
        }

        private fun encodeUsers(m: Map<String, Long>): String =
            m.entries.joinToString(";") { "${it.key}=${it.value}" }
    }
}
