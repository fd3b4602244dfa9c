/*
 * Serializable record of a downloadable content pack, with its version, sha256 checksum, download
 * URL, byte size and ring.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class ContentPack(
    val id: String,
    val name: String,
    val kind: String,
    val lang: String,
    val version: Int,
    val sha256: String,
    val url: String,
    val sizeBytes: Long,
    val ring: String
)
