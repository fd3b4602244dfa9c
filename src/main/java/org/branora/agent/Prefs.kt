/*
 * Keeps the enrollment, sync state and the last pulled manifest in the app's shared preferences,
 * so that a restart resumes with the last known server, token and policy. nowIso gives the
 * ISO-8601 timestamps that events and sync records carry.
 */
package org.branora.agent

import android.content.Context
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.branora.agent.net.Manifest
import org.branora.agent.net.json

/** The current time with its offset, e.g. "2026-08-01T09:30:00.123+03:00". */
fun nowIso(): String = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("agent", Context.MODE_PRIVATE)

    // each property is stored under its own name; null removes the key
    private val text = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = sp.getString(property.name, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            sp.edit().putString(property.name, value).apply()
        }
    }

    var serverUrl by text
    var deviceId by text
    var token by text
    var etag by text
    var lastError by text
    var lastSync by text

    val enrolled: Boolean get() = serverUrl != null && token != null

    fun saveManifest(raw: String) { sp.edit().putString("manifest", raw).apply() }

    /** The last saved manifest, or null when none was saved or it no longer decodes. */
    fun loadManifest(): Manifest? = sp.getString("manifest", null)?.let { raw ->
        runCatching { json.decodeFromString(Manifest.serializer(), raw) }.getOrNull()
    }
}
