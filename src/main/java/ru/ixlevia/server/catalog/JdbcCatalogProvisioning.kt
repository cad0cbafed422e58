/*
 * Writes product and barcode rows through the caller's open connection, with one parameterized
 * statement per write that is closed by use and never committed here. createProduct and
 * createBarcode insert a row and silently skip it on a uniqueness conflict. upsertProduct inserts
 * or updates by tenant and sku, then reads back the id that the row actually holds.
 */
package ru.ixlevia.server.catalog

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.catalog.ItemKind

/**
 * Реализация [CatalogProvisioning] на JDBC.
 */
class JdbcCatalogProvisioning : CatalogProvisioning {

    override fun createProduct(
        c: Connection, tenantId: UUID, productId: UUID,
        sku: String, name: String, tracksBatch: Boolean, tracksSerial: Boolean, kind: ItemKind,
    ) {
        // If the tenant already has this sku, the existing row keeps its id and fields, and the
        // passed productId is not stored.
        c.prepareStatement(
            """
            INSERT INTO product(id, tenant_id, sku, name, tracks_batch, tracks_serial, kind)
            VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (tenant_id, sku) DO NOTHING
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, productId); ps.setObject(2, tenantId)
            ps.setString(3, sku); ps.setString(4, name)
            ps.setBoolean(5, tracksBatch); ps.setBoolean(6, tracksSerial)
            // Kind is stored as the enum constant's name, so renaming a constant changes the text
            // written for new rows.
            ps.setString(7, kind.name)
            ps.executeUpdate()
        }
    }

    /**
     * The conflict key is the code alone, so inserting an existing code for a different product
     * leaves it bound to the first product.
     */
    override fun createBarcode(
        c: Connection, tenantId: UUID, productId: UUID,
        code: String, type: String, packQtyMilli: Long,
    ) {
        // Идемпотентно по (tenant_id, code): повторная вставка того же штрихкода
        // не создаёт дубль и не падает на уникальном ограничении.
        c.prepareStatement(
            """
            INSERT INTO barcode(id, tenant_id, product_id, code, type, pack_qty_milli)
            VALUES (?, ?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, code) DO NOTHING
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID()); ps.setObject(2, tenantId); ps.setObject(3, productId)
            // packQtyMilli is the number of base units ×1000, so a box of 10 is 10000.
            ps.setString(4, code); ps.setString(5, type); ps.setLong(6, packQtyMilli)
            ps.executeUpdate()
        }
    }

    override fun upsertProduct(
        c: Connection, tenantId: UUID, sku: String, name: String,
        tracksBatch: Boolean, tracksSerial: Boolean, kind: ItemKind,
    ): UUID {
        // Уникальность — по (tenant_id, sku). При конфликте обновляем поля товара,
        // id не трогаем (см. контракт интерфейса).
        c.prepareStatement(
            """
            INSERT INTO product(id, tenant_id, sku, name, tracks_batch, tracks_serial, kind)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, sku) DO UPDATE SET
                name = EXCLUDED.name,
                tracks_batch = EXCLUDED.tracks_batch,
                tracks_serial = EXCLUDED.tracks_serial,
                kind = EXCLUDED.kind
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID()); ps.setObject(2, tenantId)
            // The sku is trimmed, so " A1" and "A1" land on the same row.
            ps.setString(3, sku.trim()); ps.setString(4, name.trim())
            ps.setBoolean(5, tracksBatch); ps.setBoolean(6, tracksSerial)
            ps.setString(7, kind.name)
            ps.executeUpdate()
        }
        // Итоговый id — тот, что реально лежит в строке: новый или уже существующий при конфликте.
        c.prepareStatement("SELECT id FROM product WHERE tenant_id = ? AND sku = ?").use { ps ->
            ps.setObject(1, tenantId)
            // This must trim exactly like the insert, or a padded sku would find no row and the
            // check below would throw.
            ps.setString(2, sku.trim())
            ps.executeQuery().use { rs ->
                check(rs.next()) { "товар $sku должен появиться после upsert" }
                // On conflict this is the existing id, not the random one generated for the
                // insert.
                return rs.getObject(1, UUID::class.java)
            }
        }
    }
}
