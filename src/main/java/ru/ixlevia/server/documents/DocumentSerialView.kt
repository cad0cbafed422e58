package ru.ixlevia.server.documents

import java.util.UUID

/** Строка документа: зафиксированный серийный номер единицы товара. */
data class DocumentSerialView(
    val productId: UUID,
    val serial: String,
)
