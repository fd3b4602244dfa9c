/*
 * Builds a setup screen in code: three text fields, four buttons and a status line in a vertical
 * layout inside a scroll view. The connect button enrolls the device through Api on a worker
 * thread, stores the returned device id and token in Prefs, starts AgentService and posts the
 * outcome back to the main thread through the ui handler. refresh reruns every five seconds on
 * that handler and, once the device is enrolled, gathers station, root and sync state on a worker
 * thread. onDestroy clears the handler so the loop stops.
 */
package org.branora.agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import org.branora.agent.hotspot.Hotspots
import org.branora.agent.net.Api
import org.branora.agent.sys.RootShell

/** Экран настройки: адрес сервера и код подключения. */
class MainActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var statusView: TextView
    /**
     * Bound to the main looper: worker threads post their UI updates through it, and the refresh
     * loop schedules itself on it.
     */
    private val ui = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, posting notifications needs a runtime grant, so it is requested on
            // every creation.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // Falls back to the default address when no server is stored yet.
        val serverField = field("Адрес сервера", prefs.serverUrl ?: "http://10.0.2.2:8787", InputType.TYPE_TEXT_VARIATION_URI)
        val codeField = field("Код подключения", "", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val nameField = field("Имя устройства", "${Build.MANUFACTURER} ${Build.MODEL}", InputType.TYPE_CLASS_TEXT)
        statusView = TextView(this).apply { setPadding(0, 32, 0, 0); textSize = 14f }

        val connect = Button(this).apply {
            text = "Подключить к Control Center"
            setOnClickListener {
                // Stays disabled until the worker posts its result, so a second tap cannot start a
                // parallel enrollment.
                isEnabled = false
                statusView.text = "Подключение… (Magisk может спросить root-доступ)"
                val server = serverField.text.toString().trim()
                thread {
                    // Any exception thrown by enroll, the root check or the prefs writes becomes
                    // "Ошибка: message". Prefs are written only after enroll returns, so a failed
                    // call leaves the stored credentials as they were.
                    val result = runCatching {
                        // Evaluated on the worker thread, because the status text warns that a
                        // root prompt may appear.
                        val root = RootShell.available
                        val r = Api(server, null).enroll(
                            code = codeField.text.toString().trim(),
                            name = nameField.text.toString().trim(),
                            model = "${Build.MANUFACTURER} ${Build.MODEL}",
                            osVersion = "${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})",
                            root = root,
                        )
                        prefs.serverUrl = server
                        prefs.deviceId = r.deviceId
                        prefs.token = r.token
                        // Clearing etag drops any value kept from an earlier enrollment.
                        prefs.etag = null
                        AgentService.start(this@MainActivity)
                        "Подключено: ${r.deviceId}"
                    }.getOrElse { "Ошибка: ${it.message}" }
                    // Back on the main thread, the button is re-enabled and the result is shown.
                    ui.post { isEnabled = true; statusView.text = result }
                }
            }
        }

        val check = Button(this).apply {
            text = "Проверить root"
            setOnClickListener {
                statusView.text = "Проверяю… (если Magisk спросит доступ, разрешите)"
                thread {
                    val ok = RootShell.available
                    ui.post { statusView.text = "Root: ${if (ok) "есть" else "нет"} · Android ${Build.VERSION.RELEASE}" }
                }
            }
        }
        val startStation = Button(this).apply {
            text = "Запустить станцию"
            setOnClickListener { AgentService.start(this@MainActivity) }
        }
        val battery = Button(this).apply {
            text = "Не ограничивать в фоне"
            setOnClickListener { askIgnoreBatteryOptimizations() }
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 48)
            addView(TextView(context).apply { text = "BranoRa Agent 0.1.0"; textSize = 22f })
            listOf(serverField, codeField, nameField, connect, startStation, battery, check, statusView)
                .forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        }
        setContentView(ScrollView(this).apply {
            addView(root)
            // сдвигаем контент из-под строки статуса и навбара
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
                insets
            }
        })
        refresh()
    }

    private fun field(hint: String, value: String, type: Int) = EditText(this).apply {
        this.hint = hint
        setText(value)
        // The text class bit is OR-ed in so that a bare variation or flag, such as
        // TYPE_TEXT_VARIATION_URI, still forms a text input type.
        inputType = type or InputType.TYPE_CLASS_TEXT
        setSingleLine(true)
    }

    @Suppress("BatteryLife")
    private fun askIgnoreBatteryOptimizations() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Opens the system exemption dialog only when the app is not already exempt.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
            )
        }
    }

    private fun refresh() {
        // While the device is not enrolled, nothing is gathered, but the loop still reschedules.
        // Once it is enrolled, this text overwrites the connect and check results within five
        // seconds.
        if (prefs.enrolled) {
            thread {
                val text = buildString {
                    appendLine("Устройство: ${prefs.deviceId}")
                    appendLine("Сервер: ${prefs.serverUrl}")
                    appendLine("Станция: ${if (AgentService.running) AgentService.status else "остановлена"}")
                    appendLine("Root: ${if (RootShell.available) "да" else "нет"} · драйвер: ${Hotspots.pick().name}")
                    appendLine("Синхронизация: ${prefs.lastSync ?: "ещё не было"}")
                    prefs.lastError?.let { appendLine("Последняя ошибка: $it") }
                }
                // Skips the update if the activity is finishing by the time the worker completes.
                ui.post { if (!isFinishing) statusView.text = text }
            }
        }
        // Reschedules on every run, whether or not the device is enrolled; only onDestroy ends the
        // loop.
        ui.postDelayed(::refresh, 5_000)
    }

    override fun onDestroy() {
        // Drops every pending post on the handler, including the next refresh.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
