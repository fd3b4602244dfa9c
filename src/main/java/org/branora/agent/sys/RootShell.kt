/*
 * Runs one command as a child process, under su or plain sh, and returns its exit code with merged
 * output. Both paths share a timeout-bounded exec, and available caches the root check.
 */
package org.branora.agent.sys

import java.util.concurrent.TimeUnit

/**
 * One-shot root execution via `su -c`, plus a non-root `sh -c` variant.
 */
object RootShell {
    data class Result(val code: Int, val out: String) { val ok get() = code == 0 }

    /** True only if `id` under root reports uid=0. Cached on first call. */
    val available: Boolean by lazy { run("id", timeoutSec = 30L).out.contains("uid=0") }

    fun run(cmd: String, timeoutSec: Long = 15L): Result = exec(listOf("su", "-c", cmd), timeoutSec)

    /** Non-root one-shot. */
    fun sh(cmd: String, timeoutSec: Long = 10L): Result = exec(listOf("sh", "-c", cmd), timeoutSec)

    private fun exec(argv: List<String>, timeoutSec: Long): Result {
        val p = try {
            ProcessBuilder(argv).redirectErrorStream(true).start()
        } catch (e: Exception) {
            // Code -1 means the process never started; the exception message stands in for output.
            return Result(-1, e.message ?: "exec failed")
        }
        // Read on a side thread so a wedged su/sh can't hang us past the wall-clock timeout.
        val out = StringBuffer()
        val reader = Thread { runCatching { p.inputStream.bufferedReader().forEachLine { out.appendLine(it) } } }
        reader.start()
        reader.join(TimeUnit.SECONDS.toMillis(timeoutSec))
        // Code -2 marks a timeout: the process is destroyed and the partial output is kept
        // untrimmed.
        return if (reader.isAlive) { p.destroy(); Result(-2, "timeout: $out") } else Result(p.waitFor(), out.toString().trim())
    }

    /** Shell-quote an arbitrary value for composition inside an sh -c string. */
    fun q(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
