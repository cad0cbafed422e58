/*
 * Stores pick batches in SQL tables over a connection the caller supplies and owns; no method here
 * commits or rolls back. Opening a batch checks that no listed document already sits in a batch,
 * then writes one batch row and one cart slot per document. Every read path goes through load,
 * which resolves the normalized code to an id and rebuilds the batch from its slots and planned
 * document lines. Routing, picking and shortage checks load the batch first and hand the rules to
 * BatchPicking; recordPick then writes the placed quantities back to document lines.
 */
package ru.ixlevia.server.documents

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.picking.BatchPicking
import ru.ixlevia.domain.picking.CartSlot
import ru.ixlevia.domain.picking.PickBatch
import ru.ixlevia.domain.picking.PickPlacement
import ru.ixlevia.domain.picking.PickShortage
import ru.ixlevia.domain.picking.PickTask

class JdbcPickBatchService : PickBatchService {

    override fun open(
        c: Connection, tenantId: UUID, code: String, warehouseId: UUID,
        documentIds: List<UUID>, assignedTo: UUID?,
    ): DomainResult<PickBatch> {
        // An empty list fails here, before any row is written.
        if (documentIds.isEmpty()) return err(PickBatchError.NoDocuments)
        for (documentId in documentIds) {
            // All documents are checked before the first insert, so a conflict leaves nothing
            // written; the first busy document stops the loop with the code of the batch holding
            // it.
            busyIn(c, documentId)?.let { return err(PickBatchError.AlreadyInBatch(documentId.toString(), it)) }
        }
        val batchId = UUID.randomUUID()
        c.prepareStatement("""
            INSERT INTO pick_batch(id, tenant_id, code, warehouse_id, assigned_to)
            VALUES (?, ?, ?, ?, ?)
        """.trimIndent()).use {
            // The code is stored trimmed and upper-cased, the same way load and warehouseOf
            // normalize their lookup, so " b1 " and "B1" find the same batch.
            it.setObject(1, batchId); it.setObject(2, tenantId); it.setString(3, code.trim().uppercase())
            it.setObject(4, warehouseId); it.setObject(5, assignedTo); it.executeUpdate()
        }
        documentIds.forEachIndexed { index, documentId ->
            c.prepareStatement("""
                INSERT INTO pick_batch_slot(id, tenant_id, batch_id, slot_code, document_id, slot_order)
                VALUES (?, ?, ?, ?, ?, ?)
            """.trimIndent()).use {
                it.setObject(1, UUID.randomUUID()); it.setObject(2, tenantId); it.setObject(3, batchId)
                // Slot numbers are 1-based in list order: the third document gets the prefix with
                // 3 and slot_order 3, which load later sorts by.
                it.setString(4, "С-${index + 1}")
                it.setObject(5, documentId); it.setInt(6, index + 1); it.executeUpdate()
            }
        }
        // The result is re-read from the tables rather than built in memory, so it already carries
        // the tasks from the documents' lines.
        return load(c, code)
    }

    /**
     * Returns the code of a batch that already holds the document, or null when no slot references
     * it.
     */
    private fun busyIn(c: Connection, documentId: UUID): String? =
        c.prepareStatement("""
            SELECT b.code FROM pick_batch_slot s
              JOIN pick_batch b ON b.id = s.batch_id
             WHERE s.document_id = ?
        """.trimIndent()).use {
            it.setObject(1, documentId)
            it.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }

    override fun load(c: Connection, code: String): DomainResult<PickBatch> {
        val trimmed = code.trim().uppercase()
        val batchId: UUID = c.prepareStatement("SELECT id FROM pick_batch WHERE code = ?").use {
            it.setString(1, trimmed)
            it.executeQuery().use { rs -> if (rs.next()) rs.getObject(1, UUID::class.java) else null }
        } ?: return err(PickBatchError.UnknownBatch(trimmed))

        val slots = c.prepareStatement(
            "SELECT slot_code, document_id FROM pick_batch_slot WHERE batch_id = ? ORDER BY slot_order",
        ).use {
            it.setObject(1, batchId)
            it.executeQuery().use { rs ->
                buildList<CartSlot> {
                    while (rs.next()) add(CartSlot(rs.getString("slot_code"), rs.getString("document_id")))
                }
            }
        }
        // A batch row with no slots is reported as having no documents.
        if (slots.isEmpty()) return err(PickBatchError.NoDocuments)

        // Lines with a null or non-positive plan are left out, and tasks come grouped by document,
        // then by product.
        val tasks = c.prepareStatement("""
            SELECT l.document_id, l.product_id,
                   COALESCE(l.planned_milli, 0) AS planned, l.actual_milli
              FROM document_line l
              JOIN pick_batch_slot s ON s.document_id = l.document_id
             WHERE s.batch_id = ? AND COALESCE(l.planned_milli, 0) > 0
             ORDER BY l.document_id, l.product_id
        """.trimIndent()).use {
            it.setObject(1, batchId)
            it.executeQuery().use { rs ->
                buildList<PickTask> {
                    while (rs.next()) add(
                        PickTask(
                            orderId = rs.getString("document_id"),
                            productId = rs.getString("product_id"),
                            plannedMilli = rs.getLong("planned"),
                            actualMilli = rs.getLong("actual_milli"),
                        ),
                    )
                }
            }
        }
        return ok(PickBatch(trimmed, slots, tasks))
    }

    /**
     * The batch is loaded and then ordered by BatchPicking using walkOrderOf; a load error is
     * passed through unchanged.
     */
    override fun route(
        c: Connection, code: String, walkOrderOf: (String) -> String,
    ): DomainResult<List<String>> = when (val loaded = load(c, code)) {
        is DomainResult.Err -> loaded
        is DomainResult.Ok -> ok(BatchPicking.route(loaded.value, walkOrderOf))
    }

    override fun recordPick(
        c: Connection, code: String, productId: UUID, quantityMilli: Long,
    ): DomainResult<List<PickPlacement>> = when (val loaded = load(c, code)) {
        is DomainResult.Err -> loaded
        is DomainResult.Ok -> {
            // The quantity is split across orders before any write, so a rejected pick changes no
            // line.
            val placed = BatchPicking.place(loaded.value, productId.toString(), quantityMilli)
            if (placed is DomainResult.Err) return placed
            val placements = (placed as DomainResult.Ok<List<PickPlacement>>).value
            // Положенное в заказ ложится на его строки товара по порядку, каждой до открытого; остаток — на последнюю.
            placements.forEach { placement ->
                c.prepareStatement("""
                    UPDATE document_line l
                       SET actual_milli = l.actual_milli + CASE WHEN s.is_last THEN s.rest_milli ELSE LEAST(s.open_milli, s.rest_milli) END
                      FROM (SELECT id, open_milli, line_no = MAX(line_no) OVER () AS is_last,
                                   GREATEST(? - (SUM(open_milli) OVER (ORDER BY line_no) - open_milli), 0) AS rest_milli
                              FROM (SELECT id, line_no, GREATEST(COALESCE(planned_milli, 0) - actual_milli, 0) AS open_milli
                                      FROM document_line WHERE document_id = ? AND product_id = ?) o) s
                     WHERE l.id = s.id
                """.trimIndent()).use {
                    it.setLong(1, placement.quantityMilli)
                    it.setObject(2, UUID.fromString(placement.orderId)); it.setObject(3, productId)
                    it.executeUpdate()
                }
            }
            // The placements are returned as computed, not re-read from the updated lines.
            ok(placements)
        }
    }

    /**
     * An unknown code gives null here, not an error.
     */
    override fun warehouseOf(c: Connection, code: String): UUID? =
        c.prepareStatement("SELECT warehouse_id FROM pick_batch WHERE code = ?").use {
            it.setString(1, code.trim().uppercase())
            it.executeQuery().use { rs -> if (rs.next()) rs.getObject(1, UUID::class.java) else null }
        }

    /**
     * Shortages are computed from the freshly loaded batch, so they include every pick recorded so
     * far.
     */
    override fun shortages(c: Connection, code: String): DomainResult<List<PickShortage>> =
        when (val loaded = load(c, code)) {
            is DomainResult.Err -> loaded
            is DomainResult.Ok -> ok(BatchPicking.shortages(loaded.value))
        }
}
