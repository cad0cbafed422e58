/*
 * Holds the missing and unexpected lists, and clean is stored as given rather than derived from
 * them.
 */
package ru.ixlevia.server.app.api

data class DiscrepancyResponse(
    val missing: List<String>,
    val unexpected: List<String>,
    val clean: Boolean,
)
