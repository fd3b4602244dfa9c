/*
 * Serializable record of a device's id, status, ring, language and country.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: String,
    val status: String,
    val ring: String,
    val lang: String,
    val country: String
)
