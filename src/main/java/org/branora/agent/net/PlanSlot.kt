/*
 * Serializable record of date, from and to strings, plus two optional ids defaulting to null.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class PlanSlot(
    val date: String,
    val from: String,
    val to: String,
    val ssidId: String? = null,
    val experimentId: String? = null,
)
