/*
 * Serializable list of portal hostnames, defaulting to two hosts when absent.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class PortalPolicy(
    val hostnames: List<String> = listOf("agent-portal.example", "www.agent-portal.example")
)
