/*
 * Request body for opening a batch; documents and assignee are optional.
 */
package ru.ixlevia.server.app.api

data class OpenBatchRequest(
    val code: String,
    val warehouseId: String,
    val documentIds: List<String> = emptyList(),
    val assignedTo: String? = null,
)
