/*
 * Keeps each conversation's visitor and team messages in a map that is loaded once from a JSON
 * file and rewritten after every post and every server exchange. post checks the ids, cleans the
 * text and applies the 24-hour limits, then prunes stale conversations before saving. An exchange
 * calls pending to collect unsent visitor messages, then apply marks accepted ones sent, drops
 * rejected ones and appends volunteer replies. view, post, pending, active and apply are
 * synchronized on the store, so one caller at a time touches the shared map.
 */
package org.branora.agent

import java.io.File
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.branora.agent.net.json

// TalkStore keeps the visitor's conversations with the team on the phone,
// in one JSON file keyed by conversation id.
class TalkStore(private val file: File) {

    @Serializable
    data class Msg(
        val id: String,
        val author: String,           // "visitor" or "volunteer"
        val name: String? = null,     // the team member's name
        val text: String,
        val ts: String,
        val lang: String? = null,
        val sent: Boolean = false,    // delivered to the server yet
    )

    @Serializable
    data class Thread(
        val messages: MutableList<Msg> = mutableListOf(),
        var last: String,
    )

    // Loaded from the file; an unreadable or missing file starts empty.
    private val threads: MutableMap<String, Thread> =
        runCatching { json.decodeFromString<MutableMap<String, Thread>>(file.readText()) }
            .getOrElse { mutableMapOf() }

    private fun save() {
        val tmp = File(file.path + ".tmp")
        // The whole map is written to a .tmp file beside the store and then renamed onto it, so
        // the file is replaced only once the new content is complete.
        tmp.writeText(json.encodeToString(threads)); tmp.renameTo(file)
    }

    /**
     * A timestamp that does not parse gives null, which isRecentVisitor treats as not recent,
     * prune as expired and active as inactive.
     */
    private fun at(s: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(s) }.getOrNull()

    /** The messages of one conversation as JSON. A visitor's message is "sent" once the server
        has it, otherwise "station". */
    @Synchronized fun view(id: String): JsonArray = buildJsonArray {
        // An id that fails THREAD_ID, or one with no conversation, yields an empty array rather
        // than an error.
        if (!THREAD_ID.matches(id)) return@buildJsonArray
        for (m in threads[id]?.messages ?: return@buildJsonArray) add(buildJsonObject {
            put("id", m.id); put("author", m.author); put("text", m.text); put("ts", m.ts)
            // A visitor message never carries a name, and a volunteer message carries one only
            // when it is not null.
            if (m.author == "visitor") put("state", if (m.sent) "sent" else "station")
            else m.name?.let { put("name", it) }
        })
    }

    /** Records a visitor's message, subject to the per-conversation and overall daily limits. */
    @Synchronized @Throws(TalkError::class) fun post(id: String, msgId: String, text: String,
                                                     lang: String?, now: OffsetDateTime = OffsetDateTime.now()) {
        if (!THREAD_ID.matches(id) || !MSG_ID.matches(msgId)) throw TalkError("bad_id")
        val t = clean(text); if (t.isEmpty()) throw TalkError("empty")
        val th = threads.getOrPut(id) { Thread(last = now.toString()) }
        // A repeated msgId returns quietly, so a retried post never adds a copy. The check comes
        // before the limits, so resending a stored message never fails with too_many.
        if (th.messages.any { it.id == msgId }) return             // already written down
        // Counts this conversation's visitor messages stamped less than 24 hours before now. With
        // 30 of them, the 31st post throws.
        val today = th.messages.count { it.isRecentVisitor(now) }
        if (today >= MAX_PER_DAY) throw TalkError("too_many")     // too many in this conversation today
        // Sums over every conversation, including this one. The 500th recent message is the last
        // one accepted.
        val station = threads.values.sumOf { t2 -> t2.messages.count { it.isRecentVisitor(now) } }
        if (station >= MAX_STATION) throw TalkError("too_many")   // too many over all conversations today
        // The timestamp is written in ISO offset form so that at() can parse it back. lang is cut
        // to 10 characters.
        th.messages += Msg(msgId, "visitor", text = t, ts = now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                           lang = lang?.take(10))
        th.last = now.toString()
        prune(now)
        save()
    }

    /**
     * A message whose ts does not parse never counts toward a limit.
     */
    private fun Msg.isRecentVisitor(now: OffsetDateTime): Boolean =
        author == "visitor" && (at(ts)?.let { Duration.between(it, now) < Duration.ofDays(1) } ?: false)

    private fun prune(now: OffsetDateTime) {
        threads.entries.removeIf { (_, th) ->
            val last = at(th.last)
            // The comparison is strict: a conversation idle exactly 60 days stays, and one idle 61
            // days goes.
            last == null || Duration.between(last, now) > KEEP_FOR
        }
        // The oldest conversation is found by comparing last as strings, one removal per pass,
        // until 1000 remain.
        while (threads.size > MAX_THREADS) threads.entries.minByOrNull { it.value.last }?.let { threads.remove(it.key) }
    }

    // --- the exchange -----------------------------------------------------------------------

    /** Visitor messages the server has not yet been given, and all conversation ids. */
    @Synchronized fun pending(): Pair<List<Outgoing>, List<String>> {
        val out = threads.flatMap { (tid, th) -> th.messages.filter { it.author == "visitor" && !it.sent }
            .map { Outgoing(it.id, tid, it.text, it.ts, it.lang) } }
        return out to threads.keys.toList()
    }

    /** Whether any conversation had activity within ACTIVE_FOR. */
    @Synchronized fun active(now: OffsetDateTime = OffsetDateTime.now()): Boolean =
        threads.values.any { th -> at(th.last)?.let { Duration.between(it, now) < ACTIVE_FOR } == true }

    /** Record the server's answer; returns how many replies were added. */
    @Synchronized fun apply(accepted: Collection<String>, rejected: Collection<String>,
                            replies: List<Reply>, now: OffsetDateTime = OffsetDateTime.now()): Int {
        val ok = accepted.toSet()
        val bad = rejected.toSet()
        for (th in threads.values) {
            // Removal runs before marking, so an id listed both accepted and rejected ends up
            // removed.
            th.messages.removeAll { it.id in bad }            // a rejected message is dropped
            th.messages.replaceAll { if (it.id in ok) it.copy(sent = true) else it }
        }
        var taken = 0
        for (r in replies) {
            // A reply for an unknown conversation is skipped; it never creates one.
            val th = threads[r.threadId] ?: continue
            if (r.author != "volunteer") continue             // only team messages belong here
            if (th.messages.any { it.id == r.id }) continue   // a repeat adds nothing
            // Replies keep sent false, but pending picks only visitor messages, so they are never
            // sent back.
            th.messages += Msg(r.id, "volunteer", r.name, clean(r.text), r.ts)
            // Activity time is the local now, not the reply's ts.
            th.last = now.toString(); taken++
        }
        save()
        return taken
    }

    @Serializable data class Outgoing(val id: String, val threadId: String, val text: String,
                                      val ts: String, val lang: String? = null)
    @Serializable data class Reply(val id: String, val threadId: String, val author: String,
                                   val name: String? = null, val text: String, val ts: String)
    class TalkError(val code: String) : Exception(code)

    companion object {
        // Visitor messages allowed per conversation within a day.
        const val MAX_PER_DAY = 30
        // Visitor messages allowed over all conversations within a day.
        const val MAX_STATION = 500
        /**
         * Counted in code points by clean.
         */
        const val MAX_TEXT = 2000
        const val MAX_THREADS = 1000    // beyond this the least recently active conversations go
        val THREAD_ID = Regex("^[0-9a-z]{16}$")
        val MSG_ID = Regex("^[0-9A-Za-z_-]{8,64}$")
        // Conversations idle longer than this are removed.
        val KEEP_FOR: Duration = Duration.ofDays(60)
        val ACTIVE_FOR: Duration = Duration.ofHours(48)

        fun clean(t: String): String {
            // Keeps newline and tab, drops every other ISO control character, then trims
            // surrounding whitespace.
            val k = t.filter { it == '\n' || it == '\t' || !it.isISOControl() }.trim()
            // Cuts by code points so a surrogate pair is never split. For example, 2500 code
            // points keep the first 2000.
            return if (k.codePointCount(0, k.length) > MAX_TEXT) k.substring(0, k.offsetByCodePoints(0, MAX_TEXT)) else k
        }
    }
}
