package ru.ixlevia.server.app.api

/**
 * Результат сверки строки документа: плановое и фактическое количество,
 * расхождение между ними, статус и сопутствующие данные строки.
 */
data class ReconciledLine(
    val productId: String,
    val plannedMilli: Long?,
    val actualMilli: Long,
    val deltaMilli: Long,
    val status: String,
    val lotCode: String? = null,
    val expiryOn: String? = null,
    val discrepancyReason: String? = null,
    val cell: String? = null,
)
