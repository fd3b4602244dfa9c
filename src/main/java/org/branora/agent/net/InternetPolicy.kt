/*
 * Serializable mode plus data, time and rate limits; every field has a default, so a missing key
 * decodes to that value.
 */
package org.branora.agent.net

import kotlinx.serialization.Serializable

@Serializable
data class InternetPolicy(
    val mode: String = "auto",
    val perUserDailyMb: Int = 300,
    val perSessionMb: Int = 100,
    val perSessionMinutes: Int = 30,
    val rateKbps: Int = 2000,
    val dailyMb: Int = 2000,
    val monthlyMb: Int = 30000,
)
