/*
 * Carries a product's stock quantity as a Long, with optional cell identifier, lot, expiry text
 * and cell code.
 */
package ru.ixlevia.server.app.api

data class StockResponse(
    val productId: String,
    val cellId: String?,
    val quantityMilli: Long,
    val lotCode: String? = null,
    val expiryOn: String? = null,
    /** Код ячейки. */
    val cell: String? = null
)
