/*
 * Planned product line; cell, lot code and expiry stay null unless given.
 */
package ru.ixlevia.server.documents

import java.util.UUID

data class PlannedLine(
    val productId: UUID,
    val plannedMilli: Long,
    val cellId: UUID? = null,
    val lotCode: String? = null,
    val expiryOn: String? = null,
)
