package ru.ixlevia.server.catalog

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.catalog.ItemKind

/**
 * Точка появления/правки записей каталога: `product`, `barcode`.
 * Узкая, только создание/обновление — не чтение.
 *
 * **Транзакция задаётся вызывающим**: каждый метод берёт открытое соединение и не
 * управляет транзакцией сам.
 */
interface CatalogProvisioning {

    /**
     * Nothing is inserted and no error is raised if the tenant already has this sku. The passed
     * productId is then not stored.
     */
    fun createProduct(
        c: Connection, tenantId: UUID, productId: UUID,
        sku: String, name: String,
        tracksBatch: Boolean = false, tracksSerial: Boolean = false,
        kind: ItemKind = ItemKind.GOODS,
    )

    /**
     * packQtyMilli counts base units times 1000, so 2500 means 2.5 units.
     */
    fun createBarcode(
        c: Connection, tenantId: UUID, productId: UUID,
        code: String, type: String, packQtyMilli: Long = 1000L,
    )

    /**
     * Идемпотентное создание/обновление товара **по артикулу (sku)**. Возвращает итоговый
     * `id` товара. Если артикул уже есть — обновляет его поля (наименование, признаки учёта,
     * вид), но **id оставляет прежним**. Если нет — создаёт с новым случайным id.
     */
    fun upsertProduct(
        c: Connection, tenantId: UUID, sku: String, name: String,
        tracksBatch: Boolean = false, tracksSerial: Boolean = false,
        kind: ItemKind = ItemKind.GOODS,
    ): UUID
}
