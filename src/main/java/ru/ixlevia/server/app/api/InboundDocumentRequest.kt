/*
 * Incoming document request with an external id, type, warehouse and device codes, and its lines.
 */
package ru.ixlevia.server.app.api

/**
 * Only the first four fields are required; the rest default to null or an empty line list.
 */
data class InboundDocumentRequest(
    val externalId: String,
    val type: String,
    val warehouseCode: String,
    val deviceHardwareId: String,
    val destWarehouseCode: String? = null,
    val systemCode: String? = null,
    val lines: List<InboundLineRequest> = emptyList(),
    val sourceRef: String? = null,
    val reason: String? = null,
)
