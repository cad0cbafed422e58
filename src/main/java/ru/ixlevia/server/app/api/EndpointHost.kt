/*
 * Reduces a base URL to its host, keeping the port only when one is written.
 */
package ru.ixlevia.server.app.api

import java.net.URI
import java.net.URISyntaxException

/** "https://api.example:443" → "api.example:443". */
fun хост(baseUrl: String): String? = try {
    // URI reports -1 when no port is given, so only the host is returned; a missing host gives
    // null.
    val u = URI(baseUrl); u.host?.let { h -> if (u.port > 0) "$h:${u.port}" else h }
} catch (e: URISyntaxException) { null }
