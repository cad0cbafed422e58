/*
 * Data class for one product line; only productId, plannedMilli and actualMilli lack defaults.
 */
package ru.ixlevia.server.app.api

data class AssignedLine(
    val productId: String,
    val plannedMilli: Long?,
    val actualMilli: Long,
    val lotCode: String? = null,
    val expiryOn: String? = null,
    val suggestedCell: String? = null,
    val suggestedLot: String? = null,
    val suggestedExpiry: String? = null,
    val cell: String? = null,
)
