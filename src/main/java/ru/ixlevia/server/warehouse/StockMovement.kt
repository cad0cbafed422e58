package ru.ixlevia.server.warehouse

import java.util.UUID

/** Один сдвиг остатка. */
data class StockMovement(
    val productId: UUID,
    val cellId: UUID?,
    val actualMilli: Long,
    val lotCode: String? = null,
    val expiryOn: String? = null,
)
