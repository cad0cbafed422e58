/*
 * Wraps a single token string returned as a response body.
 */
package ru.ixlevia.server.app.api

data class TokenResponse(val token: String)
