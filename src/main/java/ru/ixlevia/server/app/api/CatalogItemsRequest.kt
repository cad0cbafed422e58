/*
 * Batch of catalog items with an optional systemCode, null when omitted.
 */
package ru.ixlevia.server.app.api

data class CatalogItemsRequest(
    val items: List<CatalogItemRequest>,
    val systemCode: String? = null,
)
