/*
 * Carries the pairing string as the only field of the request.
 */
package ru.ixlevia.server.app.api

data class PairingQrRequest(val pairing: String)
