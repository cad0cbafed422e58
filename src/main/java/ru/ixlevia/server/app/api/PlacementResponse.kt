/*
 * Holds one placement result: slot code, document id, placed quantity and remaining quantity.
 */
package ru.ixlevia.server.app.api

data class PlacementResponse(
    val slotCode: String,
    val documentId: String,
    val quantityMilli: Long,
    val remainingMilli: Long,
)
