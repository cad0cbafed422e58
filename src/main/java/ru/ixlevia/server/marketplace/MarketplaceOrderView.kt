/*
 * Holds one marketplace_order row; documentId is null when the column is null.
 */
package ru.ixlevia.server.marketplace

import java.util.UUID

data class MarketplaceOrderView(
    val marketplace: String,
    val externalId: String,
    val documentId: UUID?,
    val status: String,
)
