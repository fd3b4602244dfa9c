/*
 * Chooses the hotspot driver at call time; each call to pick builds a new driver instance with its
 * own state.
 */
package org.branora.agent.hotspot

import android.os.Build
import org.branora.agent.sys.RootShell

object Hotspots {
    /** cmd-wifi when root is available on Android 11+; everything else is Manual. */
    fun pick(): HotspotDriver =
        if (RootShell.available && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CmdWifiDriver()
        else ManualDriver()
}
