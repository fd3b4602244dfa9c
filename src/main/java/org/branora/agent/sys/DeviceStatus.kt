/*
 * Takes a one-off snapshot of battery and storage by reading the sticky battery broadcast and
 * filesystem stats for the app's files directory.
 */
package org.branora.agent.sys

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.StatFs

/** Reads read-only device health (no root needed). */
object DeviceStatus {
    fun read(ctx: Context): Status {
        // A null receiver only returns the last sticky battery intent; if that is null, every
        // battery field falls back to a default.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val tempTenths = bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val stat = StatFs(ctx.filesDir.path)
        val freeMb = stat.availableBytes / (1024 * 1024)
        // Level is scaled to percent, so level 150 of scale 200 gives 75; an unknown level gives
        // -1.
        return Status(
            batteryPct = if (level >= 0 && scale > 0) level * 100 / scale else -1,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL,
            tempC = tempTenths / 10.0,
            storageFreeMb = freeMb
        )
    }
}
