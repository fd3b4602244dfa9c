/*
 * Defines the serializable manifest record, built from device info, policy and optional
 * collections.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

/**
 * Only device and policy must be present when decoding; missing lists become empty, radio becomes
 * Radio() and serverTime stays null.
 */
@Serializable
data class Manifest(
    val device: DeviceInfo,
    val policy: Policy,
    val ssids: List<SsidDef> = emptyList(),
    val plan: List<PlanSlot> = emptyList(),
    val content: List<ContentPack> = emptyList(),
    val radio: Radio = Radio(),
    val serverTime: String? = null,
)
