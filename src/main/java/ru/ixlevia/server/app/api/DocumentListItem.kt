/*
 * Summarizes one document, where counts default to zero and hasDiscrepancies is set apart from the
 * discrepancies count.
 */
package ru.ixlevia.server.app.api

data class DocumentListItem(
    val id: String,
    val number: String? = null,
    val type: String,
    val status: String,
    val warehouseId: String,
    val lines: Int = 0,
    val scanned: Int = 0,
    val discrepancies: Int = 0,
    val updatedAt: String? = null,
    val hasDiscrepancies: Boolean = false,
)
