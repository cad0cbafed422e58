package ru.ixlevia.server.app.api

/**
 * Holds the scanned codes; if they are omitted, the list defaults to empty.
 */
data class VerifyRequest(val scannedCodes: List<String> = emptyList())
