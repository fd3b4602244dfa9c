/*
 * Holds pure plan logic: minutes turns "HH:MM" into minutes since midnight, slotAt uses it to find
 * the plan slot covering a moment, and decide picks Keep, Switch or Defer for an SSID change.
 */
package org.branora.agent

import java.time.LocalDateTime
import org.branora.agent.net.PlanSlot
import org.branora.agent.net.SsidChangePolicy

/** Чистая логика: решения без Android API. */
object PlanExecutor {
    /** "HH:MM" → минуты от полуночи. */
    fun minutes(hhmm: String): Int {
        // "08:30" gives 8*60+30 = 510. Text with a non-numeric part or no colon throws instead.
        val (h, m) = hhmm.split(":").map { it.toInt() }
        return h * 60 + m
    }

    /** Первый слот, действующий в момент now. */
    fun slotAt(plan: List<PlanSlot>, now: LocalDateTime): PlanSlot? {
        // LocalDate.toString gives ISO yyyy-MM-dd, so slot dates must use that exact form.
        val date = now.toLocalDate().toString()
        val t = now.hour * 60 + now.minute
        // The range is half-open: a 08:00–10:00 slot covers 09:59 but not 10:00. A slot with to at
        // or before from never matches, and on overlap the earliest slot in the list wins.
        return plan.firstOrNull { it.date == date && minutes(it.from) <= t && t < minutes(it.to) }
    }

    sealed interface Decision {
        data object Keep : Decision          // уже нужный SSID
        data object Switch : Decision        // менять сейчас
        data object Defer : Decision         // подключены клиенты, ждём
    }

    /**
     * Политика смены SSID: пока подключены клиенты, смена откладывается,
     * но не дольше maxDeferMinutes.
     */
    fun decide(
        desiredSsid: String?,
        currentSsid: String?,
        clients: Int,
        deferringSinceMs: Long?,
        nowMs: Long,
        policy: SsidChangePolicy,
    ): Decision {
        // Both null also counts as Keep.
        if (desiredSsid == currentSsid) return Decision.Keep
        if (currentSsid != null && policy.deferWhileClients && clients != 0) {
            // With no start time the wait counts as 0, so the first call defers unless
            // maxDeferMinutes is 0. With 15 the limit is 900000 ms: a wait of 600000 defers, and
            // 900000 switches.
            val waited = deferringSinceMs?.let { nowMs - it } ?: 0L
            return if (waited >= policy.maxDeferMinutes * 60_000L) Decision.Switch else Decision.Defer
        }
        return Decision.Switch
    }
}
