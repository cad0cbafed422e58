package ru.ixlevia.server.catalog

import java.sql.Connection
import java.time.Instant
import java.util.UUID

/**
 * Контракт доступа к номенклатуре.
 */
interface ProductCatalog {
    /**
     * Every lookup takes the caller's Connection instead of opening its own, so it runs inside
     * whatever transaction the caller holds. A null result means nothing matched.
     */
    fun findBySku(c: Connection, sku: String): ProductRef?
    fun findByBarcode(c: Connection, code: String): ProductRef?

    /**
     * Как [findByBarcode], но возвращает результат распознавания ШК в виде [BarcodeHit].
     * `null` — ШК неизвестен.
     */
    fun findBarcodeHit(c: Connection, code: String): BarcodeHit?
    fun find(c: Connection, productId: UUID): ProductRef?
    fun exists(c: Connection, productId: UUID): Boolean

    /** Все позиции каталога. */
    fun list(c: Connection): List<ProductCard>

    /** Позиции, изменившиеся после [since]. */
    fun listChangedSince(c: Connection, since: Instant?): List<ProductCard>

    /** Время самого свежего изменения; `null`, если его нет. */
    fun latestChange(c: Connection): Instant?
}
