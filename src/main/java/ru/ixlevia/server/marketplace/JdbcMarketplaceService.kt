/*
 * Links external marketplace orders to internal picking documents in the marketplace_order table,
 * using a connection the caller supplies. Ingest first calls find, and only when no link exists
 * does it ask DocumentService for a PICKING task and insert a NEW row that points at it. Complete
 * later marks the rows for a document SHIPPED, and list reads them all back. Marketplace names are
 * always written and matched in upper case.
 */
package ru.ixlevia.server.marketplace

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.server.documents.DocumentService

/**
 * Marketplace order link. The linked [MarketplaceOrderView.documentId] is the WMS internal picking task.
 */
class JdbcMarketplaceService(private val documents: DocumentService) : MarketplaceService {

    override fun ingest(
        c: Connection,
        tenantId: UUID,
        marketplace: String,
        externalId: String,
        warehouseId: UUID,
        deviceId: UUID,
        planned: Map<UUID, Long>,
    ): DomainResult<MarketplaceOrderView> {
        // Idempotent: a repeated external order id returns the existing link.
        find(c, marketplace, externalId)?.let { return ok(it) }

        // A failed task creation returns before the insert, so no link row is left pointing at
        // nothing.
        val taskId = when (val r = documents.createTask(c, tenantId, warehouseId, deviceId, planned, DocumentType.PICKING)) {
            is DomainResult.Err -> return err(r.error)
            is DomainResult.Ok -> r.value
        }
        c.prepareStatement(
            """
            INSERT INTO marketplace_order
                   (id, tenant_id, marketplace, external_id, document_id, status)
            VALUES (?, ?, ?, ?, ?, 'NEW')
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            // This must match the uppercase in find; otherwise a repeat call with "shop" instead
            // of "SHOP" would miss the existing row and create a second task.
            ps.setString(3, marketplace.uppercase())
            ps.setString(4, externalId)
            ps.setObject(5, taskId)
            ps.executeUpdate()
        }
        // The view is built from the inputs rather than read back, so it carries the same
        // upper-case marketplace that was stored.
        return ok(MarketplaceOrderView(marketplace.uppercase(), externalId, taskId, "NEW"))
    }

    override fun complete(c: Connection, documentId: UUID) {
        c.prepareStatement(
            "UPDATE marketplace_order SET status = 'SHIPPED' WHERE document_id = ?",
        ).use { ps ->
            ps.setObject(1, documentId)
            // Every row with this document id is updated; if none match, the update changes zero
            // rows and nothing is reported.
            ps.executeUpdate()
        }
    }

    /**
     * Reads only the first matching row, or returns null when there is none.
     */
    private fun find(c: Connection, marketplace: String, externalId: String): MarketplaceOrderView? {
        c.prepareStatement(
            """
            SELECT marketplace, external_id, document_id, status
              FROM marketplace_order
             WHERE marketplace = ? AND external_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, marketplace.uppercase())
            ps.setString(2, externalId)
            // Returning from inside both use blocks still closes the result set and the statement.
            ps.executeQuery().use { rs ->
                return if (rs.next()) MarketplaceOrderView(
                    rs.getString(1), rs.getString(2), rs.getObject(3, UUID::class.java), rs.getString(4),
                ) else null
            }
        }
    }

    override fun list(c: Connection): List<MarketplaceOrderView> =
        c.prepareStatement(
            "SELECT marketplace, external_id, document_id, status FROM marketplace_order ORDER BY external_id",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    // Rows come back from every marketplace and tenant, sorted only by external
                    // id.
                    while (rs.next()) add(
                        MarketplaceOrderView(
                            rs.getString(1), rs.getString(2),
                            rs.getObject(3, UUID::class.java), rs.getString(4),
                        ),
                    )
                }
            }
        }
}
