/*
 * Provides one shared kotlinx JSON configuration.
 */
package org.branora.agent.net

import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, null properties omitted, and default values written.
 */
val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
