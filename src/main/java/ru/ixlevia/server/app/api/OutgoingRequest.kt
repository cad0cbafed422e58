/*
 * Request body with a kind and a name, plus an optional base URL and secret.
 */
package ru.ixlevia.server.app.api

data class OutgoingRequest(
    val kind: String,
    val name: String,
    val baseUrl: String? = null,
    val secret: String? = null,
)
