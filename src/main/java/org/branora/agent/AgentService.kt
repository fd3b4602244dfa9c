/*
 * Runs a long-lived Android foreground service that turns the device into a scheduled Wi-Fi
 * station. A 30-second tick loop picks the SSID for the current plan slot, guards battery and
 * temperature, counts clients, meters airtime, and keeps a root firewall and the internet-session
 * gate matched to the hotspot interface. Three more loops on one supervisor scope sync the
 * manifest and content and upload the event log, send heartbeats, and relay talk messages. The DNS
 * and HTTP servers call back through PortalHost and read the same volatile state that tick writes:
 * manifest, AP interface, on-air SSID and internet mode. onCreate fills the lateinit stores before
 * any loop starts.
 */
package org.branora.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import java.io.File
import java.net.InetAddress
import java.time.LocalDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import org.branora.agent.hotspot.CmdWifiDriver
import org.branora.agent.hotspot.Hotspots
import org.branora.agent.net.Api
import org.branora.agent.net.Manifest
import org.branora.agent.net.Policy
import org.branora.agent.portal.ApInterface
import org.branora.agent.portal.ClientTracker
import org.branora.agent.portal.DnsResponder
import org.branora.agent.portal.DnsServer
import org.branora.agent.portal.Firewall
import org.branora.agent.portal.InternetGate
import org.branora.agent.portal.Network
import org.branora.agent.portal.PortalHost
import org.branora.agent.portal.PortalServer
import org.branora.agent.portal.RateLimiter
import org.branora.agent.sys.ChargeController
import org.branora.agent.sys.DeviceStatus
import org.branora.agent.sys.RootShell
import org.branora.agent.sys.Uplink

// The agent: a foreground service with a wake lock. It runs the hotspot
// schedule, the DNS responder (port 5353) and the HTTP portal (port 8080)
// with device-gated internet sessions, syncs with the server and relays
// talk messages.
class AgentService : Service(), PortalHost {
    companion object {
        @Volatile var status: String = "Остановлена"
            private set
        /**
         * Set true at the end of onCreate and false at the start of onDestroy.
         */
        @Volatile var running: Boolean = false
            private set
        private const val CHANNEL = "station"

        fun start(ctx: Context) {
            val i = Intent(ctx, AgentService::class.java)
            // On API 26+ the service must call startForeground soon after it starts; onCreate does
            // this through startInForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        }
    }

    /**
     * SupervisorJob keeps one failed loop from cancelling its siblings. Dispatchers.IO is used
     * because the loops make blocking network, shell and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wakeLock: PowerManager.WakeLock? = null

    // process state for the tick loop
    private val driver by lazy { Hotspots.pick() }
    /**
     * Re-resolved on every tick and null while no hotspot interface exists. The portal and DNS
     * threads read it through gatewayIp and answerDns.
     */
    @Volatile private var ap: ApInterface? = null
    @Volatile private var manifest: Manifest? = null
    @Volatile private var uplink: Uplink.Info? = null
    /**
     * tick sets it from InternetGate.effectiveMode. The code here branches on "limited", "free"
     * and "uncontrolled"; "offline" holds until the first tick.
     */
    @Volatile private var internetMode = "offline"
    private var dns: DnsServer? = null
    private var portal: PortalServer? = null
    private val clients = ClientTracker()
    /**
     * Keys are "sessionId:type". The set is cleared on each successful SSID switch. Access is
     * synchronized because portal threads add to it while tick clears it.
     */
    private val portalSeen = HashSet<String>()      // non-repeatable portal events already logged, per session
    private val dnsRate = RateLimiter()
    /**
     * firewallIface, firewallMode and firewallAtMs record the last successful Firewall.apply.
     * Setting firewallIface to null forces a rebuild on the next tick.
     */
    private var firewallIface: String? = null
    private var firewallMode: String? = null
    private var firewallAtMs = 0L
    @Volatile private var onAirSsid: String? = null
    @Volatile private var onAirExperiment: String? = null
    /**
     * Time of the first Defer decision. It is reset to null by switchTo and by Keep.
     */
    private var deferringSince: Long? = null
    /**
     * Seconds on air since the last flush. flushAirtime turns them into an "airtime" event.
     */
    private var airtimeSec = 0.0
    private var clientCount = 0
    /**
     * Zero means no tick has run yet, so the first tick credits no airtime.
     */
    private var lastTickMs = 0L
    private var lastAirtimeFlushMs = 0L
    /**
     * The last notification text, so an unchanged status is not posted again.
     */
    private var lastNote: String? = null
    private var thermalPaused = false
    private lateinit var prefs: Prefs
    private lateinit var events: EventLog
    private lateinit var content: ContentManager
    private lateinit var gate: InternetGate
    private lateinit var talk: TalkStore              // talk messages, relay to server
    // wakes the relay loop early when a message is posted; conflated, so the
    // sender never blocks
    val talkNow = Channel<Unit>(Channel.CONFLATED)

    // the manifest's policy, or the defaults before the first sync
    private val policy: Policy
        get() = manifest?.policy ?: Policy()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        events = EventLog(this)
        content = ContentManager(filesDir)
        gate = InternetGate(this)
        talk = TalkStore(File(filesDir, "talk.json"))
        // Loaded before the loops start, so the first tick and the first sync interval use the
        // last known policy.
        manifest = prefs.loadManifest()   // warm boot keeps last known policy
        startInForeground("Запуск…")

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off. onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "branora:agent").apply { acquire() }

        // DNS responder; a start failure is recorded as the last error
        dns = DnsServer(Firewall.DNS_PORT, ::answerDns).also {
            // A failed start does not stop the service; the agent runs without DNS answers and the
            // cause goes into lastError.
            runCatching { it.start() }.onFailure { e -> prefs.lastError = "dns: ${e.message}" }
        }

        portal = PortalServer(Firewall.HTTP_PORT, assets, this).also {
            // As with DNS, a failed portal start is only recorded, with the "http" prefix.
            runCatching { it.start(5000, true) }.onFailure { e -> prefs.lastError = "http: ${e.message}" }
        }

        // tick loop: schedule, energy, events, internet gate
        scope.launch {
            while (isActive) {
                // runCatching keeps one failing tick from ending the loop. The 30 s delay makes
                // dtSec about 30.0 in steady state.
                runCatching { tick() }.onFailure { e -> prefs.lastError = "tick: ${e.message}" }
                delay(30_000)
            }
        }
        // sync loop: pull manifest, then push events
        scope.launch {
            while (isActive) {
                syncOnce()
                // The interval is read after each sync, so a freshly pulled policy sets the next
                // wait. For example, 15 minutes gives 900000 ms. syncOnce catches its own errors.
                delay(policy.syncIntervalMinutes * 60_000L)
            }
        }
        // heartbeat loop
        scope.launch {
            // The first heartbeat waits 5 seconds rather than a full interval.
            delay(5_000)
            while (isActive) {
                heartbeat()
                delay(policy.heartbeatMinutes * 60_000L)
            }
        }
        // talk relay: every minute while a conversation is active, every ten
        // minutes otherwise; a posted message cuts the wait short
        scope.launch {
            while (isActive) {
                // Either a posted message or the timeout ends the wait; both lead to a relay.
                // Because the channel is conflated, several posts coalesce into one wake-up.
                withTimeoutOrNull(if (talk.active()) 60_000L else 600_000L) { talkNow.receive() }
                // A failed relay skips talk.apply, so no message is marked accepted on that pass.
                runCatching { relay() }
            }
        }
        running = true
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        running = false
        // The loops are cancelled before going off air, so no new tick starts during teardown.
        scope.cancel()
        // Wrapped in runCatching so a driver or firewall error still lets the servers, charge
        // control and wake lock be released.
        runCatching { goOffAir() }
        dns?.stop()
        portal?.stop()
        ChargeController.release()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    // ---- the brain ----

    private fun tick() {
        val now = System.currentTimeMillis()
        // For example, ticks at 100000 ms and 130000 ms give dtSec 30.0. The first tick gives 0.0.
        val dtSec = if (lastTickMs == 0L) 0.0 else (now - lastTickMs) / 1000.0
        lastTickMs = now
        val m = manifest
        if (m == null) {   // not enrolled or never synced yet
            notify("Ждёт первой синхронизации")
            return
        }
        // kill switch: go off air and wipe content
        if (m.device.status == "killed") {
            // While the status stays "killed", every tick repeats going off air and wiping
            // content.
            goOffAir()
            content.wipe()
            notify("Отключено сервером")
            return
        }
        // Paused goes off air but keeps the content.
        if (m.device.status == "paused") {
            goOffAir()
            notify("Пауза")
            return
        }
        val st = DeviceStatus.read(this)
        // The battery percentage and policy limit go to ChargeController.apply.
        ChargeController.apply(st.batteryPct, policy.battery.chargeLimitPct)
        // thermal guard with hysteresis
        if (st.tempC >= policy.thermal.pauseHotspotAboveC) thermalPaused = true
        else if (st.tempC <= policy.thermal.resumeBelowC) thermalPaused = false
        // Hysteresis: with pause at 45 and resume at 40, 46 °C pauses, 42 °C stays paused, and 40
        // °C resumes.
        if (thermalPaused) {
            goOffAir()
            notify("Перегрев ${st.tempC}°C: раздача на паузе")
            return
        }

        // dtSec covers the time since the last tick, so it is credited to the SSID that was on air
        // before this tick's decisions.
        if (onAirSsid != null && ap != null) airtimeSec += dtSec

        val slot = PlanExecutor.slotAt(m.plan, LocalDateTime.now())
        // the slot's SSID, only if the manifest defines it
        val desired = slot?.ssidId?.takeIf { sid -> m.ssids.any { it.id == sid } }

        // Only drivers that can set the SSID go through the switch, defer and keep logic.
        if (driver.canSetSsid) {
            when (PlanExecutor.decide(desired, onAirSsid, clientCount, deferringSince, now, policy.ssidChange)) {
                PlanExecutor.Decision.Switch -> switchTo(desired, slot?.experimentId)
                // Only the first Defer is recorded, so the deferral time is measured from its
                // start.
                PlanExecutor.Decision.Defer -> if (deferringSince == null) deferringSince = now
                // On the same SSID with a new experiment, the airtime so far is flushed under the
                // old experiment before the switch.
                PlanExecutor.Decision.Keep -> {
                    deferringSince = null
                    if (slot?.experimentId != onAirExperiment) {
                        // same SSID, new experiment: roll the airtime segment over
                        flushAirtime()
                        onAirExperiment = slot?.experimentId
                    }
                }
            }
        } else {
            // the driver cannot set the SSID: experiments run unattributed
            onAirSsid = desired
            // Without SSID control, onAirSsid mirrors the plan and the driver is never started
            // here. Events then carry no experiment.
            onAirExperiment = null
        }

        // hotspot interface appears/disappears out from under us; re-resolve
        // every tick and keep the uplink snapshot out of the hotspot itself.
        ap = Network.findApInterface()
        // An uplink on the AP interface itself is dropped, so the hotspot is never treated as its
        // own internet source.
        uplink = Uplink.current(this).let { if (it?.iface == ap?.name) null else it }
        val internet = policy.internet
        internetMode = InternetGate.effectiveMode(internet, uplink != null, RootShell.available)

        // firewall tracks the AP subnet; rebuild whenever it moves or the
        // internet mode changes. Revoke everything before dropping forwarding.
        ap?.let { a ->
            val online = internetMode == "limited" || internetMode == "free"
            val rebuild = a.name != firewallIface || internetMode != firewallMode ||
                (RootShell.available && now - firewallAtMs > 300_000L)  // re-apply every 5 minutes
            if (RootShell.available && rebuild) {
                // When going offline, sessions are revoked and their bytes logged before the
                // firewall drops forwarding.
                if (!online) closeInternet(gate.revokeAll())
                // The bookkeeping updates only when apply returns true, so a failed rebuild is
                // tried again next tick.
                if (Firewall.apply(a.name, Firewall.subnetOf(a.ip), online,
                        internet.rateKbps, uplink?.iface)) {
                    firewallIface = a.name; firewallMode = internetMode; firewallAtMs = now
                    if (online) closeInternet(gate.restore())   // re-grant existing sessions after the rebuild
                }
            }
            // gate.poll returns the byte counts of sessions it closed; each is logged.
            closeInternet(gate.poll(internet, internetMode))
            val (n, fresh) = clients.poll(a.name)
            clientCount = n
            // clients.poll gives the current count and the number of newly seen clients; one
            // "connect" event is logged per new client.
            repeat(fresh) { events.add("connect", onAirSsid, onAirExperiment) }
        } ?: run { clientCount = 0 }

        // This splits long airtime into segments. For example, 40 minutes on air gives events at
        // 15 and 30 minutes, and the rest at the next flush.
        if (now - lastAirtimeFlushMs >= 15 * 60_000L) flushAirtime()

        // null when nothing is on air or the id is missing from the manifest.
        val name = m.ssids.find { it.id == onAirSsid }?.text
        val net = when (internetMode) {
            "uncontrolled" -> "⚠ интернет без лимитов (нет root)"
            "free", "limited" -> "интернет: ${uplink?.kind}, сессий ${gate.activeSessions}"
            else -> "только портал"
        }
        notify(if (name != null) "В эфире: «$name» · клиентов: $clientCount · $net"
               else "Нет активного SSID · $net")
    }

    /**
     * Callers pass the desired SSID id, which may be null.
     */
    private fun switchTo(ssidId: String?, experimentId: String?) {
        // Flushed first so the airtime so far goes to the outgoing SSID.
        flushAirtime()
        deferringSince = null
        val text = manifest?.ssids?.find { it.id == ssidId }?.text
        // A null or unknown id means "no SSID", so the station goes off air.
        if (text == null) { goOffAir(); return }
        if (driver.start(text)) {
            onAirSsid = ssidId
            onAirExperiment = experimentId
            clients.resetSegment()
            // Clearing portalSeen lets non-repeatable portal events be logged again under the new
            // SSID. Nulling firewallIface forces a rebuild for the new AP.
            synchronized(portalSeen) { portalSeen.clear() }
            // new AP: force a firewall rebuild
            firewallIface = null
        } else {
            onAirSsid = null; onAirExperiment = null
            // Up to 200 characters of driver output are kept. For drivers other than CmdWifiDriver
            // the message holds "null".
            prefs.lastError = "hotspot: ${(driver as? CmdWifiDriver)?.lastOutput?.take(200)}"
        }
    }

    private fun flushAirtime() {
        lastAirtimeFlushMs = System.currentTimeMillis()
        // Segments under 1 second, or with nothing on air, are dropped, but the counter is still
        // reset.
        if (airtimeSec >= 1 && onAirSsid != null) events.add("airtime", onAirSsid, onAirExperiment, airtimeSec)
        airtimeSec = 0.0
    }

    private fun goOffAir() {
        flushAirtime()
        // Only a driver that can set the SSID was started by switchTo, so only that kind is
        // stopped.
        if (onAirSsid != null && driver.canSetSsid) driver.stop()
        closeInternet(gate.revokeAll())
        firewallIface?.let { Firewall.clear(it) }
        firewallIface = null; firewallMode = null
        // Clearing the firewall fields makes the next tick rebuild once an AP returns.
        onAirSsid = null; onAirExperiment = null; ap = null
    }

    // ---- syncing with the server ----

    private fun api() = Api(prefs.serverUrl!!, prefs.token)

    private fun syncOnce() {
        if (!prefs.enrolled) return
        try {
            val api = api()
            // The etag is sent only when a manifest is held. A device without one always gets a
            // full body.
            when (val r = api.sync(if (manifest != null) prefs.etag else null)) {
                is Api.SyncResult.Updated -> {
                    // The raw manifest is saved first so a warm boot can reload it; the parsed
                    // copy is swapped in last.
                    prefs.saveManifest(r.raw); prefs.etag = r.etag; manifest = r.manifest
                }
                Api.SyncResult.NotModified -> {}
            }
            // content follows the manifest
            manifest?.let { m ->
                val failed = content.sync(api, m.content)
                if (failed.isNotEmpty()) prefs.lastError = "content: $failed"
                val radioFailed = content.syncRadio(api, m.radio.programs)
                if (radioFailed.isNotEmpty()) {
                    prefs.lastError = "radio: ${radioFailed.size} of ${m.radio.programs.size} failed"
                }
            }
            upload(api)
            // lastSync is set only if every step succeeded; any exception skips it.
            prefs.lastSync = nowIso()
        } catch (e: Exception) {
            prefs.lastError = "sync: ${e.message}"
        }
    }

    private fun upload(api: Api) {
        events.trim()
        // For example, 2500 rows post as 1000, 1000 and 500. The short batch ends the loop without
        // one more empty take.
        while (true) {   // drain the whole backlog in 1000-row batches
            val batch = events.take(1000)
            if (batch.isEmpty()) break
            api.postEvents(batch)        // throws on failure; rows survive for retry
            // Rows are deleted only after a successful post, so a throw keeps them for the next
            // sync.
            events.delete(batch.map { it.id })
            if (batch.size < 1000) break
        }
    }

    private fun heartbeat() {
        if (!prefs.enrolled) return
        val st = DeviceStatus.read(this)
        // only traffic over a SIM uplink is reported as SIM bytes
        val dailySim = if (uplink?.kind == "sim") gate.dailyBytes else 0L
        val body = buildJsonObject {
            put("appVersion", "0.1.0")
            put("batteryPct", st.batteryPct.coerceIn(0, 100))
            put("charging", st.charging)
            put("tempC", st.tempC)
            put("storageFreeMb", st.storageFreeMb)
            put("clients", clientCount)
            put("hotspotOn", onAirSsid != null && ap != null)
            put("simBytesToday", dailySim)
            onAirSsid?.let { put("currentSsidId", it) }
            putJsonObject("agent") {
                put("platform", "android")
                put("sdk", Build.VERSION.SDK_INT)
                put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("root", RootShell.available)
                put("driver", driver.name)
                put("canSetSsid", driver.canSetSsid)
                put("apIface", ap?.name)
                put("chargeControl", ChargeController.supported)
                put("thermalPaused", thermalPaused)
                put("pendingEvents", events.pending())
                put("uplink", uplink?.kind)
                put("internetMode", internetMode)
                put("internetSessions", gate.activeSessions)
                put("internetBytesToday", gate.dailyBytes)
                put("lastError", prefs.lastError)
            }
        }
        // runCatching also covers api() itself, so a failed heartbeat is just skipped until the
        // next interval.
        runCatching { api().heartbeat(body) }   // heartbeat loss is non-fatal
    }

    // ---- PortalHost interface ----

    override fun gatewayIp(): String? = ap?.ip
    override fun currentSsidText(): String? = manifest?.ssids?.find { it.id == onAirSsid }?.text
    override fun currentLanding(): String? = manifest?.ssids?.find { it.id == onAirSsid }?.landing
    override fun deviceLang(): String = manifest?.device?.lang ?: "en"
    override fun portalDir(): File? = manifest?.let { content.portalDir(it.content) }

    override fun onPortalEvent(type: String, sessionId: String, meta: JsonObject?) {
        // no dedup for these: each play/download is its own event
        val repeatable = type == "radio_listen" || type == "download"
        if (!repeatable) {
            val key = "$sessionId:$type"
            // add returns false for a key already in the set, so a session's repeat of the same
            // non-repeatable type is dropped.
            val fresh = synchronized(portalSeen) { portalSeen.add(key) }
            if (!fresh) return
        }
        // seconds is taken from meta only when it is numeric; otherwise it is null.
        val seconds = meta?.get("seconds")?.jsonPrimitive?.doubleOrNull
        events.add(type, onAirSsid, onAirExperiment, seconds, meta)
    }

    private fun closeInternet(bytes: List<Long>) {
        // One "internet_bytes" event is logged per closed session.
        for (b in bytes) events.add("internet_bytes", onAirSsid, onAirExperiment, b.toDouble())
    }

    override fun internetOffer(): JsonObject = buildJsonObject {
        put("mode", internetMode)
        if (internetMode == "limited") {
            put("minutes", policy.internet.perSessionMinutes)
            // In limited mode the offer is the smaller cap; for example, 50 MB per session against
            // 200 MB daily offers 50.
            put("mb", minOf(policy.internet.perSessionMb, policy.internet.perUserDailyMb))
        }
        // free: only the daily per-user cap is offered
        if (internetMode == "free") put("mb", policy.internet.perUserDailyMb)
    }

    override fun requestInternet(clientIp: String, sessionId: String): JsonObject {
        // The client's MAC is looked up from its IP and passed to the grant along with the policy
        // and the current mode.
        val g = gate.grant(clientIp, ClientTracker.macOf(clientIp), policy.internet, internetMode)
        // grants in uncontrolled mode are not logged
        if (g.ok && internetMode != "uncontrolled") events.add(
            "internet_granted", onAirSsid, onAirExperiment, null,
            buildJsonObject { put("minutes", g.minutes); put("mb", g.mb); put("uplink", uplink?.kind) })
        return buildJsonObject {
            // reason is included only when the grant supplies one.
            put("ok", g.ok); g.reason?.let { put("reason", it) }
            put("minutes", g.minutes); put("mb", g.mb)
        }
    }

    // ---- DNS (captive redirect) ----

    internal fun answerDns(q: ByteArray, len: Int, client: InetAddress): ByteArray? {
        // No AP means no reply. The gateway IP string is converted to bytes for the answer record.
        val myIp = ap?.ip?.let { InetAddress.getByName(it).address } ?: return null
        // An unparsable question gets no reply.
        val host = DnsResponder.questionName(q, len) ?: return null
        // Rate limiting is per client address. A client with no address skips the limiter and is
        // treated as unauthorized below.
        client.hostAddress?.let { if (!dnsRate.allow(it, 3000.0, 100.0)) return null }
        return if (isPortalHost(host) || client.hostAddress == null || !gate.allowed(client.hostAddress!!)) {
            // registered hosts (and unauthorized clients: force captive detection)
            // answer with the gateway IP; the DNAT rule redirects the traffic
            DnsResponder.answer(q, len, myIp)
        } else {
            DnsResponder.forward(q, len, uplink?.dns?.firstOrNull() ?: "1.1.1.1")
        }
    }

    /**
     * Matching ignores case and the trailing root dot, so "PORTAL.LOCAL." matches "portal.local".
     */
    override fun isPortalHost(host: String): Boolean =
        policy.portal.hostnames.any { it.equals(host.trimEnd('.'), ignoreCase = true) }

    /**
     * The first configured hostname serves as the canonical portal host.
     */
    override fun portalHost(): String? = policy.portal.hostnames.firstOrNull()

    // cached radio program file, or null if it is not downloaded
    override fun radioFile(id: String): File? = content.radioFile(id)

    // talk views: the agent's TalkStore renders the portal's XHR reads, and
    // a posted message wakes the relay ahead of its interval.
    override fun thread(id: String): JsonArray = talk.view(id)
    /**
     * Returns null on success and the TalkError code otherwise. trySend never blocks.
     */
    override fun postMessage(id: String, msgId: String, text: String, lang: String?): String? =
        try {
            talk.post(id, msgId, text, lang)
            talkNow.trySend(Unit)
            null
        } catch (e: TalkStore.TalkError) {
            e.code
        }

    // The radio schedule view: RadioClock over the manifest's radio section
    // and the local content cache, shaped for the portal's XHR.
    override fun radio(): JsonObject {
        // Without a manifest, the view returns no current program and an empty "next" list.
        val m = manifest ?: return buildJsonObject {
            put("now", JsonNull)
            put("next", JsonArray(emptyList()))
        }
        // The predicate is true only for programs cached locally.
        val (cur, next) = RadioClock.at(m.radio, LocalDateTime.now()) { content.radioFile(it) != null }
        val nextJson = JsonArray(next.map { n ->
            buildJsonObject { put("at", n.at); put("title", n.title); put("kind", n.kind) }
        })
        return buildJsonObject {
            // The upcoming list appears both inside "now" and at the top level.
            put("now", cur?.let {
                buildJsonObject {
                    put("id", it.id); put("title", it.title); put("kind", it.kind)
                    put("block", it.block); put("offset", it.offset)
                    put("durationSec", it.durationSec); put("src", "/radio/${it.id}.mp3")
                    put("next", nextJson)
                }
            } ?: JsonNull)
            put("next", nextJson)
        }
    }

    // POST the queued talk messages to the server, apply the echoed replies.
    private fun relay() {
        // Relay needs only the token.
        if (prefs.token == null) return
        val (out, threads) = talk.pending()
        if (threads.isEmpty()) return
        // At most 200 messages go per request. Any rest waits for the next wake-up.
        val r = api().postMessages(out.take(200), threads)
        // Accepted entries, rejected ids and server replies are applied in a single call.
        talk.apply(r.accepted, r.rejected.map { it.id }, r.replies)
    }

    // ---- notification ----

    private fun notification(text: String): Notification {
        // On API 26+ the builder must name the channel created in startInForeground.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        return b.setContentTitle("BranoRa").setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setOngoing(true).build()
    }

    private fun startInForeground(text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel must exist before the first notification is posted on API 26+.
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Станция", NotificationManager.IMPORTANCE_LOW))
        }
        // API 34 requires a foreground service type. Id 1 is shared with notify, so status updates
        // replace this notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1, notification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(1, notification(text))
    }

    private fun notify(text: String) {
        status = text
        // status is always updated, but the notification is posted only when the text changes.
        if (text == lastNote) return
        lastNote = text
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1, notification(text))
    }
}
