package ru.ixlevia.server.catalog

/**
 * Результат разрешения штрихкода в товар. [packQtyMilli] — сколько единиц базового
 * тмц покрывает штрихкод (×1000): 1000 = сам товар, 10000 = короб из 10.
 */
data class BarcodeHit(val product: ProductRef, val packQtyMilli: Long = 1000L)
