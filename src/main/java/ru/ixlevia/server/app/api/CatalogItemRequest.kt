/*
 * Item payload where only sku and name are required; the other fields have defaults, kind being
 * "GOODS".
 */
package ru.ixlevia.server.app.api

data class CatalogItemRequest(
    val sku: String,
    val name: String,
    val barcodes: List<CatalogBarcodeRequest> = emptyList(),
    val tracksBatch: Boolean = false,
    val tracksSerial: Boolean = false,
    /** Вид позиции строкой. */
    val kind: String = "GOODS",
)
