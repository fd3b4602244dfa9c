/*
 * Serializable entry tying a program id and duration in seconds to an at string; block may be
 * absent.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class RadioItem(
    val at: String,
    val programId: String,
    val durationSec: Double,
    val block: String = "",
)
