/*
 * Provisions warehouses, cells and starting stock balances through JDBC prepared statements on a
 * connection the caller passes in. Each method binds its parameters in column order and closes the
 * statement through use. The methods neither commit nor roll back. Warehouse and cell inserts skip
 * duplicate codes, while stock seeding overwrites the existing balance.
 */
package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.util.UUID

/** Jdbc-инфраструктура склада: межтенантное создание складов, ячеек и начальных остатков. */
class JdbcWarehouseProvisioning : WarehouseProvisioning {

    /**
     * If the tenant already has a warehouse with this code, nothing is written: the given
     * warehouseId and name are dropped, and the caller is not told.
     */
    override fun createWarehouse(admin: Connection, tenantId: UUID, warehouseId: UUID, code: String, name: String) {
        admin.prepareStatement(
            "INSERT INTO warehouse(id, tenant_id, code, name)\n" +
                "VALUES (?, ?, ?, ?) ON CONFLICT (tenant_id, code) DO NOTHING"
        ).use { ps ->
            ps.setObject(1, warehouseId)
            ps.setObject(2, tenantId)
            ps.setString(3, code)
            ps.setString(4, name)
            ps.executeUpdate()
        }
    }

    /**
     * Returns true only when exactly one row changed, so an unknown id gives false.
     */
    override fun renameWarehouse(c: Connection, warehouseId: UUID, name: String): Boolean =
        c.prepareStatement("UPDATE warehouse SET name = ? WHERE id = ?").use { ps ->
            ps.setString(1, name); ps.setObject(2, warehouseId); ps.executeUpdate() == 1
        }

    /**
     * Cell codes are unique per tenant and warehouse, so the same code can exist in different
     * warehouses; a duplicate insert is silently skipped.
     */
    override fun createCell(admin: Connection, tenantId: UUID, cellId: UUID, warehouseId: UUID, code: String, walkOrder: Int) {
        admin.prepareStatement(
            "INSERT INTO cell(id, tenant_id, warehouse_id, code, walk_order)\n" +
                "VALUES (?, ?, ?, ?, ?) ON CONFLICT (tenant_id, warehouse_id, code) DO NOTHING"
        ).use { ps ->
            ps.setObject(1, cellId)
            ps.setObject(2, tenantId)
            ps.setObject(3, warehouseId)
            ps.setString(4, code)
            ps.setInt(5, walkOrder)
            ps.executeUpdate()
        }
    }

    /**
     * The quantity replaces the existing balance rather than adding to it: an existing 5000 seeded
     * with 2000 becomes 2000. The random id is only used when a new row is inserted.
     */
    override fun seedStock(admin: Connection, tenantId: UUID, warehouseId: UUID, productId: UUID, quantityMilli: Long) {
        admin.prepareStatement(
            "INSERT INTO stock_balance(id, tenant_id, warehouse_id, product_id, quantity_milli)\n" +
                "VALUES (?, ?, ?, ?, ?)\n" +
                "ON CONFLICT ON CONSTRAINT stock_balance_unique\n" +
                "DO UPDATE SET quantity_milli = EXCLUDED.quantity_milli"
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, warehouseId)
            ps.setObject(4, productId)
            ps.setLong(5, quantityMilli)
            ps.executeUpdate()
        }
    }
}
