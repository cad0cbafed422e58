/*
 * Immutable snapshot of one product's quantity, optionally per cell, lot and expiry.
 */
package ru.ixlevia.server.warehouse

import java.util.UUID

data class StockView(
    val productId: UUID,
    val cellId: UUID?,
    val quantityMilli: Long,
    val lotCode: String? = null,
    val expiryOn: String? = null,
)
