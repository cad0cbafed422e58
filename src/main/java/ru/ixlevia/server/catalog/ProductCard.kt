package ru.ixlevia.server.catalog

import ru.ixlevia.domain.catalog.ItemKind
import java.util.UUID

/**
 * Расширенная проекция номенклатуры: вместе со штрихкодами и упаковками несёт `tracksBatch` —
 * флаг учёта в разрезе партий, и `tracksSerial` — флаг серийного учёта.
 */
data class ProductCard(
    val id: UUID,
    val sku: String,
    val name: String,
    val barcodes: List<String>,
    val tracksBatch: Boolean = false,
    val tracksSerial: Boolean = false,
    val packs: List<PackBarcode> = emptyList(),
    // Вид товара.
    val kind: ItemKind = ItemKind.GOODS,
    // Цена за кг, копейки.
    val pricePerKgKopecks: Long? = null,
)
