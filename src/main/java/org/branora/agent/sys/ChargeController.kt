/*
 * Holds the battery near a charge limit by writing to one kernel switch through root shell
 * commands. The switch is chosen lazily, once; without root or a writable path, every call returns
 * without effect.
 */
package org.branora.agent.sys

/**
 * Best-effort battery charge-limit shim: tries a small list of known kernel switches, and if none
 * is writable the feature simply no-ops.
 *
 * Uses the root [RootShell] to write values, gated by a probe of which (if any) path
 * this device actually exposes.
 */
object ChargeController {

    // (charging-enabled path, value to enable, value to disable). Tries each until one looks writable.
    private data class Knob(val path: String, val enable: String, val disable: String)
    /**
     * List order is priority; inverted switches such as input_suspend stop charging with 1 and
     * resume it with 0.
     */
    private val knobs = listOf(
        Knob("/sys/class/power_supply/battery/charging_enabled", "1", "0"),
        Knob("/sys/class/power_supply/battery/battery_charging_enabled", "1", "0"),
        Knob("/sys/class/power_supply/battery/input_suspend", "0", "1"),
        Knob("/sys/class/power_supply/battery/store_mode", "0", "1"),
        Knob("/sys/devices/platform/charger/bypass_charger", "0", "1")
    )

    private val knob: Knob? by lazy {
        if (!RootShell.available) null
        else knobs.firstOrNull { RootShell.run("test -w ${it.path}").ok }
    }

    val supported: Boolean get() = knob != null

    /** Stop charging when at/over [limitPct]; resume below it with a small hysteresis. */
    fun apply(batteryPct: Int, limitPct: Int) {
        val k = knob ?: return
        when {
            batteryPct >= limitPct -> RootShell.run("echo ${k.disable} > ${k.path}")
            // Between limit-5 and limit nothing is written: with limit 80, charging stops at 80,
            // resumes at 75, and 76 to 79 keep the current state.
            batteryPct <= limitPct - 5 -> RootShell.run("echo ${k.enable} > ${k.path}")
        }
    }

    /** Restore normal charging. */
    fun release() {
        knob?.let { RootShell.run("echo ${it.enable} > ${it.path}") }
    }
}
