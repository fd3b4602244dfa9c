/*
 * Serializable record of id, text and language; landing is optional and defaults to null.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class SsidDef(
  val id: String,
  val text: String,
  val lang: String,
  val landing: String? = null
)
