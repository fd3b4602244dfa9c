/*
 * Serializable battery policy; chargeLimitPct is 70 when the field is missing from the input.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class BatteryPolicy(val chargeLimitPct: Int = 70)
