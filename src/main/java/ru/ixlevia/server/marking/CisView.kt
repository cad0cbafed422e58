package ru.ixlevia.server.marking

import java.util.UUID

import ru.ixlevia.domain.marking.CisStatus

/** Код маркировки в журнале: идентификация, текущий статус, документ и GTIN. */
data class CisView(
    val identification: String,
    val status: CisStatus,
    val documentId: UUID?,
    val gtin: String,
)
