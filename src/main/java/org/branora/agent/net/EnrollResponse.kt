/*
 * Serializable device id and token pair; decoding fails if either field is missing.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class EnrollResponse(val deviceId: String, val token: String)
