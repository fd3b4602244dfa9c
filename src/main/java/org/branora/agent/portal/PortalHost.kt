/*
 * Defines the portal's callbacks into its host: gateway and host-name checks, language, internet
 * offers and requests, message threads, radio files, SSID text, the landing page and event
 * reporting, exchanged as kotlinx JSON values and Files.
 */
package org.branora.agent.portal

import java.io.File

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** What the portal needs from its host. */
interface PortalHost {
    fun gatewayIp(): String?
    fun deviceLang(): String
    fun portalHost(): String?
    fun isPortalHost(host: String): Boolean
    fun internetOffer(): JsonObject
    fun requestInternet(clientIp: String, sessionId: String): JsonObject
    fun postMessage(id: String, msgId: String, text: String, lang: String?): String?
    fun thread(id: String): JsonArray
    fun radio(): JsonObject
    fun radioFile(id: String): File?
    fun currentSsidText(): String?
    fun onPortalEvent(type: String, sessionId: String, meta: JsonObject?)
    fun portalDir(): File?
    fun currentLanding(): String?
}
