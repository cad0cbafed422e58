/*
 * Reads products and their barcodes from the `product` and `barcode` tables through plain JDBC on
 * a connection the caller supplies, so the caller owns the connection and any transaction. Single
 * lookups map one row into a ProductRef through the shared toRef helper. listChangedSince first
 * loads every barcode into a map grouped by product, then joins it in memory with the selected
 * product rows to build ProductCard objects. latestChange returns the newest updated_at, which has
 * the same type as the since argument of listChangedSince.
 */
package ru.ixlevia.server.catalog

import java.sql.Connection
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID

import ru.ixlevia.domain.catalog.ItemKind

/** Каталог товаров и штрихкодов, читаемый из таблиц `product` и `barcode` через JDBC. */
class JdbcProductCatalog : ProductCatalog {

    /**
     * Only checks that a row exists; no columns are read.
     */
    override fun exists(c: Connection, productId: UUID): Boolean =
        c.prepareStatement("SELECT 1 FROM product WHERE id = ?").use { st ->
            st.setObject(1, productId); st.executeQuery().use { it.next() }
        }

    override fun find(c: Connection, productId: UUID): ProductRef? =
        c.prepareStatement(
            "SELECT id, sku, name, tracks_batch, tracks_serial, kind, price_per_kg_kopecks FROM product WHERE id = ?",
        ).use { st ->
            st.setObject(1, productId)
            // Only the first row is mapped; no row gives null.
            st.executeQuery().use { rs -> if (rs.next()) rs.toRef() else null }
        }

    override fun findBySku(c: Connection, sku: String): ProductRef? =
        c.prepareStatement(
            "SELECT id, sku, name, tracks_batch, tracks_serial, kind, price_per_kg_kopecks FROM product WHERE sku = ?",
        ).use { st ->
            st.setString(1, sku)
            st.executeQuery().use { rs -> if (rs.next()) rs.toRef() else null }
        }

    /**
     * Same lookup as findBarcodeHit, but the pack quantity is dropped.
     */
    override fun findByBarcode(c: Connection, code: String): ProductRef? = findBarcodeHit(c, code)?.product

    override fun findBarcodeHit(c: Connection, code: String): BarcodeHit? =
        c.prepareStatement(
            """
            SELECT p.id, p.sku, p.name, p.tracks_batch, p.tracks_serial, p.kind, b.pack_qty_milli
              FROM barcode b
              JOIN product p ON p.id = b.product_id
             WHERE b.code = ?
            """.trimIndent(),
        ).use { st ->
            st.setString(1, code)
            // Only the first matching row is used, and its pack quantity comes from the barcode
            // row, for example 60000 for a case of 60 pieces.
            st.executeQuery().use { rs ->
                if (!rs.next()) null else BarcodeHit(rs.toRef(), rs.getLong("pack_qty_milli"))
            }
        }

    /**
     * A null since selects every product, so the full list is built.
     */
    override fun list(c: Connection): List<ProductCard> = listChangedSince(c, null)

    override fun listChangedSince(c: Connection, since: Instant?): List<ProductCard> {
        // All barcodes are loaded whatever since is, grouped by product id; ORDER BY code keeps
        // each product's list sorted by code.
        val packsByProduct: Map<UUID, List<PackBarcode>> =
            c.prepareStatement("SELECT product_id, code, pack_qty_milli FROM barcode ORDER BY code").use { st ->
                st.executeQuery().use { rs ->
                    buildMap<UUID, MutableList<PackBarcode>> {
                        while (rs.next()) {
                            val productId = rs.getObject("product_id", UUID::class.java)
                            getOrPut(productId) { mutableListOf() }
                                .add(PackBarcode(rs.getString("code"), rs.getLong("pack_qty_milli")))
                        }
                    }
                }
            }

        // The cast gives the untyped parameter a type, so both the IS NULL test and the comparison
        // work. The comparison is strict, so a product updated exactly at since is left out.
        return c.prepareStatement(
            """
            SELECT id, sku, name, tracks_batch, tracks_serial, kind, price_per_kg_kopecks FROM product
             WHERE CAST(? AS timestamptz) IS NULL OR updated_at > CAST(? AS timestamptz)
             ORDER BY sku
            """.trimIndent(),
        ).use { st ->
            // null-курсор отдаёт все товары
            val cursor = since?.toString()
            // The Instant is sent as ISO-8601 UTC text for the cast to parse; the same value is
            // bound to both placeholders.
            st.setString(1, cursor); st.setString(2, cursor)
            st.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        val id = rs.getObject("id", UUID::class.java)!!
                        // barcodes and packs come from the same map entry, so a product with no
                        // barcode row gets two empty lists. An unparsed kind falls back to GOODS.
                        // getLong returns 0 for SQL NULL, so wasNull turns a missing price into
                        // null.
                        add(
                            ProductCard(
                                id = id,
                                sku = rs.getString("sku"),
                                name = rs.getString("name"),
                                barcodes = packsByProduct[id].orEmpty().map { it.code },
                                tracksBatch = rs.getBoolean("tracks_batch"),
                                tracksSerial = rs.getBoolean("tracks_serial"),
                                packs = packsByProduct[id].orEmpty(),
                                kind = ItemKind.parse(rs.getString("kind")) ?: ItemKind.GOODS,
                                pricePerKgKopecks = rs.getLong("price_per_kg_kopecks").takeIf { !rs.wasNull() },
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * MAX on an empty table still returns one row with NULL, which gives null here.
     */
    override fun latestChange(c: Connection): Instant? =
        c.prepareStatement("SELECT MAX(updated_at) FROM product").use { st ->
            st.executeQuery().use { rs -> if (rs.next()) rs.getTimestamp(1)?.toInstant() else null }
        }

    private fun ResultSet.toRef(): ProductRef {
        // The price column is not read, so one mapper serves queries that do not select it. A
        // failed read of kind is replaced by an empty string, and a null from parse falls back to
        // GOODS.
        return ProductRef(
            id = getObject("id", UUID::class.java),
            sku = getString("sku"),
            name = getString("name"),
            tracksBatch = getBoolean("tracks_batch"),
            tracksSerial = getBoolean("tracks_serial"),
            kind = ItemKind.parse(runCatching { getString("kind") }.getOrNull() ?: "") ?: ItemKind.GOODS,
        )
    }
}
