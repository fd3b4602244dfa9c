/*
 * Reads the radio schedule against the clock: among today's items whose program is known and
 * cached on the phone, it finds the one playing now, how far into it the clock is, and the next
 * few in time order.
 */
package org.branora.agent

import java.time.LocalDateTime
import org.branora.agent.net.Radio

object RadioClock {
    data class Now(val id: String, val title: String, val kind: String, val block: String,
                   val offset: Long, val durationSec: Double)
    data class Next(val at: String, val title: String, val kind: String)

    private const val UPCOMING = 5

    fun at(radio: Radio, now: LocalDateTime, cached: (String) -> Boolean): Pair<Now?, List<Next>> {
        val programs = radio.programs.associateBy { it.id }
        val date = now.toLocalDate().toString()
        val items = radio.schedule.filter { it.date == date }.flatMap { it.items }
            .filter { it.programId in programs && cached(it.programId) }
            .sortedBy { PlanExecutor.minutes(it.at) }
        val t = now.toLocalTime().toSecondOfDay()
        // the latest item that has started and not yet ended
        val cur = items.lastOrNull { val s = PlanExecutor.minutes(it.at) * 60; s <= t && t < s + it.durationSec }
        val next = items.filter { PlanExecutor.minutes(it.at) * 60 > t }.take(UPCOMING)
            .map { val p = programs.getValue(it.programId); Next(it.at, p.title, p.kind) }
        return cur?.let {
            val p = programs.getValue(it.programId)
            Now(p.id, p.title, p.kind, it.block, (t - PlanExecutor.minutes(it.at) * 60).toLong(), it.durationSec)
        } to next
    }
}
