/*
 * Serializable description of one program; no field has a default, so decoding fails if any is
 * missing.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class RadioProgram(
    val id: String,
    val title: String,
    val kind: String,
    val lang: String,
    val durationSec: Double,
    val sha256: String,
    val sizeBytes: Long,
    val url: String,
)
