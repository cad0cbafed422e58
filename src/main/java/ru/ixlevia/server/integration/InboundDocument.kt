package ru.ixlevia.server.integration

import ru.ixlevia.domain.document.DocumentType

/** Документ от внешней системы — вход загрузки. */
data class InboundDocument(
    val externalId: String,
    val type: DocumentType,
    val warehouseCode: String,
    val deviceHardwareId: String,
    val destWarehouseCode: String? = null,
    val lines: List<InboundLine>,
    val sourceRef: String? = null,
    val reason: String? = null,
)
