package ru.ixlevia.server.app.api

/** Справочник SKU. */
data class UpsertProductRequest(
    val sku: String,
    val name: String,
    val barcodes: List<String> = emptyList(),
    val tracksBatch: Boolean = false,
    val tracksSerial: Boolean = false,
    val kind: String = "GOODS",
)
