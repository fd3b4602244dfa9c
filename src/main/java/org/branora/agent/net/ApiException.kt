/*
 * IOException that keeps the HTTP status code and puts it before the message.
 */
package org.branora.agent.net

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException("HTTP $code: $message")
