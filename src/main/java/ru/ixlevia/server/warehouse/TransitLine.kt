/*
 * One product quantity moving under a document from one warehouse to another, with optional lot
 * and expiry.
 */
package ru.ixlevia.server.warehouse

import java.util.UUID

data class TransitLine(
    val documentId: UUID,
    val fromWarehouseId: UUID,
    val toWarehouseId: UUID,
    val productId: UUID,
    val lotCode: String?,
    val expiryOn: String?,
    val quantityMilli: Long,
)
