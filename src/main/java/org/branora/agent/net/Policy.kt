/*
 * Groups nested policy objects and two minute counts into one serializable settings value, where
 * every field has a default.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization treats it as optional, so decoding
 * input that omits a key uses the default.
 */
@Serializable
data class Policy(
  val ssidChange: SsidChangePolicy = SsidChangePolicy(),
  val thermal: ThermalPolicy = ThermalPolicy(),
  val battery: BatteryPolicy = BatteryPolicy(),
  val syncIntervalMinutes: Int = 60,
  val heartbeatMinutes: Int = 15,
  val internet: InternetPolicy = InternetPolicy(),
  val portal: PortalPolicy = PortalPolicy(),
)
