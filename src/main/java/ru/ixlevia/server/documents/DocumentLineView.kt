/*
 * One document line as read back: product, optional cell and plan, counted quantity, and lot,
 * expiry and discrepancy details.
 */
package ru.ixlevia.server.documents

import java.util.UUID

import ru.ixlevia.domain.value.Quantity

data class DocumentLineView(
    val productId: UUID,
    val cellId: UUID?,
    val planned: Quantity?,
    val actual: Quantity,
    val lotCode: String? = null,
    val expiryOn: String? = null,
    val discrepancyReason: String? = null,
)
