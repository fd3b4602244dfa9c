/*
 * Serializable settings: deferral while clients exist is on by default, capped at 30 minutes.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class SsidChangePolicy(
  val deferWhileClients: Boolean = true,
  val maxDeferMinutes: Int = 30
)
