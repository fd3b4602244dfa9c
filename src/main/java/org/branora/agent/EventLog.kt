/*
 * Stores events as JSON rows in a SQLite database so they persist across restarts. add serializes
 * an event with a fresh UUID and an insertion time in milliseconds. take reads the oldest rows but
 * does not remove them. Rows leave the table only through delete or trim.
 */
package org.branora.agent

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import org.branora.agent.net.AgentEvent
import org.branora.agent.net.json

/** Persistente Warteschlange für Events (SQLite). */
class EventLog(ctx: Context) : SQLiteOpenHelper(ctx, "events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, body TEXT NOT NULL, created INTEGER NOT NULL)")
    }

    /**
     * The schema version is fixed at 1, so there is nothing to migrate here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(type: String, ssidId: String?, experimentId: String?, value: Double? = null, meta: JsonObject? = null) {
        val e = AgentEvent(
            UUID.randomUUID().toString(),
            type,
            nowIso(),
            ssidId,
            experimentId,
            value,
            meta,
        )
        writableDatabase.insert("events", null, ContentValues().apply {
            put("id", e.id)
            put("body", json.encodeToString(AgentEvent.serializer(), e))
            // Wall-clock milliseconds are used only for ordering; the event itself carries its own
            // ISO timestamp.
            put("created", System.currentTimeMillis())
        })
    }

    /**
     * Returns the oldest events first, up to limit rows. Rows with equal milliseconds come back in
     * no fixed order.
     */
    fun take(limit: Int): List<AgentEvent> =
        readableDatabase.rawQuery("SELECT body FROM events ORDER BY created LIMIT ?", arrayOf(limit.toString())).use { c ->
            buildList { while (c.moveToNext()) add(json.decodeFromString(AgentEvent.serializer(), c.getString(0))) }
        }

    fun delete(ids: List<String>) {
        writableDatabase.apply {
            // All deletions commit together or not at all; IDs that are not present have no
            // effect.
            beginTransaction()
            try {
                ids.forEach { delete("events", "id = ?", arrayOf(it)) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun pending(): Long =
        readableDatabase.compileStatement("SELECT COUNT(*) FROM events").use { it.simpleQueryForLong() }

    /** Nur die neuesten [max] Events behalten. */
    fun trim(max: Int = 200_000) {
        // In SQLite, LIMIT -1 OFFSET max selects every row after the newest max. Example: 200,005
        // rows with max 200,000 deletes the 5 oldest.
        writableDatabase.execSQL(
            "DELETE FROM events WHERE id IN (SELECT id FROM events ORDER BY created DESC LIMIT -1 OFFSET ?)",
            arrayOf(max),
        )
    }
}
