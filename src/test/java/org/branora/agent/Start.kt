package org.branora.agent

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app on this machine, Robolectric playing the Android system's part: it launches
 * MainActivity, enters -Dserver and -Dcode and presses connect, creates AgentService when the
 * activity starts it, and keeps the main looper running for -Dminutes, printing the screen's status
 * and the station's. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        Station.wifiUplink()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        (views.getChildAt(1) as EditText).setText(System.getProperty("server", "http://127.0.0.1:8787"))
        (views.getChildAt(2) as EditText).setText(System.getProperty("code", ""))
        (views.getChildAt(4) as Button).performClick()
        val status = views.getChildAt(8) as TextView
        var service: ServiceController<AgentService>? = null
        val end = System.currentTimeMillis() + System.getProperty("minutes", "5").toLong() * 60_000
        var printed = ""
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                if (service == null && shadowOf(app).nextStartedService?.component?.className == AgentService::class.java.name)
                    service = Robolectric.buildService(AgentService::class.java).create()
                val now = "screen: ${status.text.toString().trim().replace("\n", " | ")}\nstation: ${AgentService.status}"
                if (now != printed) { println(now); printed = now }
                Thread.sleep(100)
            }
        } finally {
            service?.destroy()
        }
    }
}
