package ru.ixlevia.server.app.api

/**
 * `vsdUuid` is required, and `documentId` stays null when it is omitted.
 */
data class VsdBody(val vsdUuid: String, val documentId: String? = null)
