/*
 * Serializable temperature thresholds; the defaults leave a 5-degree gap between pausing (45) and
 * resuming (40).
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class ThermalPolicy(
  val pauseHotspotAboveC: Double = 45.0,
  val resumeBelowC: Double = 40.0
)
