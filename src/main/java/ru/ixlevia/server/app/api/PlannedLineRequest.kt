package ru.ixlevia.server.app.api

/**
 * Одна ожидаемая позиция документа: товар и плановое количество,
 * при необходимости — ячейка, партия (lot) и срок годности (expiry).
 */
data class PlannedLineRequest(
    val productId: String,
    val plannedMilli: Long,
    val cellCode: String? = null,
    val lotCode: String? = null,
    val expiryOn: String? = null,
)
