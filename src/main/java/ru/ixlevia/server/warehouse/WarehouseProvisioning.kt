package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.util.UUID

/**
 * Административные операции провижининга склада и ячеек: создать склад, его ячейки,
 * засеять стартовый остаток.
 */
interface WarehouseProvisioning {
    /**
     * Like createCell and seedStock, this takes an admin connection, while renameWarehouse takes
     * any connection. The caller supplies the tenant, the warehouse id and the code.
     */
    fun createWarehouse(admin: Connection, tenantId: UUID, warehouseId: UUID, code: String, name: String)
    /** Переименовать склад; false = нет такого. */
    fun renameWarehouse(c: Connection, warehouseId: UUID, name: String): Boolean
    /** [walkOrder] — номер в порядке обхода склада. */
    fun createCell(admin: Connection, tenantId: UUID, cellId: UUID, warehouseId: UUID, code: String, walkOrder: Int = 0)
    /** Засеять [quantityMilli] [productId] в [warehouseId]. */
    fun seedStock(admin: Connection, tenantId: UUID, warehouseId: UUID, productId: UUID, quantityMilli: Long)
}
