package ru.ixlevia.server.catalog

import ru.ixlevia.domain.catalog.ItemKind
import java.util.UUID

/**
 * Lighter counterpart of ProductCard: same flags, kind and price, without barcodes or packs.
 */
data class ProductRef(
    val id: UUID,
    val sku: String,
    val name: String,
    // Учёт в разрезе партий.
    val tracksBatch: Boolean = false,
    // Серийный учёт.
    val tracksSerial: Boolean = false,
    // Вид товара.
    val kind: ItemKind = ItemKind.GOODS,
    // Цена за кг, копейки.
    val pricePerKgKopecks: Long? = null,
)
