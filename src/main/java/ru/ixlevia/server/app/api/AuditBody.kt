/*
 * Data class pairing a custodianId with scanned strings, empty unless given.
 */
package ru.ixlevia.server.app.api

data class AuditBody(
    val custodianId: String,
    val scanned: List<String> = emptyList(),
)
