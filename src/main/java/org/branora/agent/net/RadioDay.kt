/*
 * One schedule day: a required date string plus items, empty by default.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class RadioDay(
    val date: String,
    val items: List<RadioItem> = emptyList(),
)
