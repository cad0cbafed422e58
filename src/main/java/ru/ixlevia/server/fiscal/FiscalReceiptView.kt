package ru.ixlevia.server.fiscal

import java.util.UUID

/** Результат/статус фискализации документа. */
data class FiscalReceiptView(
    val documentId: UUID,
    val status: String,
    val fiscalSign: String?,
)
