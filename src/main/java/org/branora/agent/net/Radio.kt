/*
 * Serializable radio programs and daily schedule, each empty when missing.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class Radio(
    val programs: List<RadioProgram> = emptyList(),
    val schedule: List<RadioDay> = emptyList(),
)
