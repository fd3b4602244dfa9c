/*
 * Serializable event record: id, type and the timestamp string are required, and the other fields
 * default to null.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentEvent(
    val id: String,
    val type: String,
    val ts: String,
    val ssidId: String? = null,
    val experimentId: String? = null,
    val value: Double? = null,
    val meta: JsonObject? = null,
)
