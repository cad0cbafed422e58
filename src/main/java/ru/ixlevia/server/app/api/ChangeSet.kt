/*
 * Bundles a cursor with assigned documents, while products and cells default to empty lists when
 * omitted.
 */
package ru.ixlevia.server.app.api

data class ChangeSet(
    val cursor: String,
    val documents: List<AssignedDocument>,
    val products: List<ProductResponse> = emptyList(),
    val cells: List<SyncCell> = emptyList(),
)
