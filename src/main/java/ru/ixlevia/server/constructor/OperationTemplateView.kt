package ru.ixlevia.server.constructor

import ru.ixlevia.domain.document.DocumentType

/** Template of an operation (spec is JSON). */
data class OperationTemplateView(
    val code: String,
    val name: String,
    val documentType: DocumentType,
    val spec: String = "{}",
)
