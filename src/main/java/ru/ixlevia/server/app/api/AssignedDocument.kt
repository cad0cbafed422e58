/*
 * Read-only data class carrying one document's scalar fields plus its list of AssignedLine
 * entries.
 */
package ru.ixlevia.server.app.api

/**
 * Omitted arguments default to null, or to false for requireCell.
 */
data class AssignedDocument(
    val id: String,
    val number: String? = null,
    val type: String,
    val status: String,
    val version: Long,
    val warehouseId: String,
    val blind: Boolean,
    val requireCell: Boolean = false,
    val lines: List<AssignedLine>,
    val pickBatchCode: String? = null,
    val cartSlot: String? = null,
)
