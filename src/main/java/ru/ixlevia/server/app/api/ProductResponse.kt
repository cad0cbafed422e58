package ru.ixlevia.server.app.api

/**
 * Omitted fields default to no batch or serial tracking, no packs, kind GOODS, no price.
 */
data class ProductResponse(
    val id: String,
    val sku: String,
    val name: String,
    val barcodes: List<String>,
    val tracksBatch: Boolean = false,
    val tracksSerial: Boolean = false,
    val packs: List<PackBarcodeResponse> = emptyList(),
    /** Вид товара, по умолчанию GOODS. */
    val kind: String = "GOODS",
    /** Цена за кг (копейки); может отсутствовать. */
    val pricePerKgKopecks: Long? = null,
)
