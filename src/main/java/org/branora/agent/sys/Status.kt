/*
 * Snapshot of battery percent, charging state, Celsius temperature and free megabytes.
 */
package org.branora.agent.sys

data class Status(
    val batteryPct: Int,
    val charging: Boolean,
    val tempC: Double,
    val storageFreeMb: Long
)
