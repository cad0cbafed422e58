package ru.ixlevia.server.app.api

/** Строка приёмки: номенклатура, план, ячейка, партия и срок годности. */
data class InboundLineRequest(
    val sku: String,
    val plannedMilli: Long = 0,
    val cell: String? = null,
    val lot: String? = null,
    val expiryOn: String? = null,
)
