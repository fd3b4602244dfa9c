/*
 * Grants or refuses one request per key from a token bucket that starts full at burst and refills
 * continuously.
 */
package org.branora.agent.portal

/** Per-key token buckets; idle buckets are pruned once the map grows large. */
class RateLimiter(private val clock: () -> Long = { System.currentTimeMillis() }) {
    private class Bucket(var tokens: Double, var last: Long)
    private val buckets = HashMap<String, Bucket>()

    // Synchronized because every caller shares the one HashMap.
    @Synchronized
    fun allow(key: String, perMinute: Double, burst: Double): Boolean {
        val now = clock()
        /**
         * Pruning runs only above 20,000 keys and removes buckets idle for over 10 minutes; a
         * pruned key later starts full again.
         */
        if (buckets.size > 20000) buckets.entries.removeIf { now - it.value.last > 600_000 }
        val b = buckets.getOrPut(key) { Bucket(burst, now) }
        /**
         * Refill is proportional to elapsed time, e.g. "POST /api/thread" at 2 per minute gains
         * 0.5 token after 15,000 ms, capped at 8.
         */
        b.tokens = minOf(burst, b.tokens + (now - b.last) / 60000.0 * perMinute)
        b.last = now
        if (b.tokens < 1.0) return false
        b.tokens -= 1.0
        return true
    }

    companion object {
        /**
         * Pairs are (tokens per minute, burst) for each request kind.
         */
        val LIMITS = mapOf(
            "POST /api/thread" to (2.0 to 8.0),    // per minute, burst
            "GET /api/thread" to (30.0 to 30.0),
            "POST /api/event" to (30.0 to 40.0),
            "POST /api/internet" to (4.0 to 4.0),
            "session" to (0.5 to 10.0)
        )
    }
}
