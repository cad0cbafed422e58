/*
 * Keeps stock balances per warehouse, product, cell, lot and expiry in stock_balance, and goods
 * moving between warehouses in stock_in_transit. It also serves read-only queries for warehouses,
 * stock, cells and pick or place hints. Within this class, balances change only through
 * applyCompletedDocument. It reads each line's current quantity, computes the new absolute value
 * from the document's stock effect, and overwrites it with upsert. A transfer reuses it as a
 * shipment from the source and then adds transit rows. acceptTransfer later turns those rows into
 * receipts at the destination and deletes them. Everything runs on the caller's connection, and
 * the class keeps no state.
 */
package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.sql.Date
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.document.StockEffect
import ru.ixlevia.domain.shelflife.Fefo
import ru.ixlevia.domain.shelflife.PickableBatch
import ru.ixlevia.domain.value.CellCode
import ru.ixlevia.domain.value.ExpiryDate

/** `stock_balance` — остатки, `stock_in_transit` — товар в пути. */
class JdbcStockLedger : StockLedger {

    /**
     * Lines are written one at a time. An error on a later line returns after earlier lines were
     * already written, so the caller's transaction decides whether those changes stay.
     */
    override fun applyCompletedDocument(
        c: Connection,
        tenantId: UUID,
        type: DocumentType,
        warehouseId: UUID,
        lines: List<StockMovement>,
        destWarehouseId: UUID?,
        documentId: UUID?,
    ): DomainResult<Unit> {
        // Перемещение «уходит в транзит»: остаток списывается.
        if (type.transfersStock) {
            // Both ids are checked before any write, so a transfer missing either one changes
            // nothing.
            val transferDocumentId = documentId
                ?: return err(WarehouseError.TransferDocumentRequired)
            val dest = destWarehouseId
                ?: return err(WarehouseError.DestWarehouseRequired)
            // Списание с исходного склада проводится как отгрузка.
            val shipped = applyCompletedDocument(
                c, tenantId, DocumentType.SHIPMENT, warehouseId, lines, null,
            )
            // An error from the source write-off, such as insufficient stock, returns before any
            // transit row is inserted.
            if (shipped is DomainResult.Err) return shipped
            // Строки с `actual <= 0` в транзит не попадают.
            lines.filter { it.actualMilli > 0 }.forEach { line ->
                c.prepareStatement(
                    """
                    INSERT INTO stock_in_transit(
                        id, tenant_id, document_id, from_warehouse, to_warehouse,
                        product_id, lot_code, expiry_on, quantity_milli)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                    ON CONFLICT ON CONSTRAINT stock_in_transit_unique DO UPDATE
                       SET quantity_milli = stock_in_transit.quantity_milli + EXCLUDED.quantity_milli
                    """.trimIndent(),
                ).use { ps ->
                    ps.setObject(1, UUID.randomUUID())
                    ps.setObject(2, tenantId)
                    // Each transit row is tied to the transfer document. acceptTransfer later
                    // reads the rows and deletes them by that id.
                    ps.setObject(3, transferDocumentId)
                    ps.setObject(4, warehouseId)
                    ps.setObject(5, dest)
                    ps.setObject(6, line.productId)
                    ps.setString(7, line.lotCode)
                    // A missing expiry is bound as a DATE null. Otherwise the string goes through
                    // Date.valueOf, which accepts only the yyyy-mm-dd form.
                    line.expiryOn?.let { ps.setObject(8, Date.valueOf(it)) }
                        ?: ps.setNull(8, Types.DATE)
                    // On a stock_in_transit_unique conflict the quantity is added to the stored
                    // one. Lines of 1500 and then 500 with the same key give 2000.
                    ps.setLong(9, line.actualMilli)
                    ps.executeUpdate()
                }
            }
            return ok(Unit)
        }
        // Для SETS берутся все строки, включая нулевые; для остальных
        // эффектов строки с `actual <= 0` остаток не двигают.
        val applicable = if (type.setsStock) lines else lines.filter { it.actualMilli > 0 }
        // Each line is read after the previous one was written, so lines with the same key build
        // on each other. Two receipts of 300 onto a balance of 1000 give 1300, then 1600.
        applicable.forEach { line ->
            val current = currentQuantity(c, warehouseId, line)
            val newQuantity: Long? = when (type.stockEffect) {
                StockEffect.INCREASES -> current + line.actualMilli
                StockEffect.DECREASES -> {
                    // A balance of 400 against a line of 500 returns InsufficientStock(product,
                    // 500, 400), and this line is not written.
                    if (current < line.actualMilli) {
                        return err(WarehouseError.InsufficientStock(
                            line.productId, line.actualMilli, current))
                    }
                    current - line.actualMilli
                }
                // Пересчёт ставит остаток «как факт».
                StockEffect.SETS -> line.actualMilli
                // Обработано ветвью выше.
                StockEffect.TRANSFERS ->
                    error("перемещение обрабатывается раньше и до этой точки не доходит")
                // NONE leaves the balance unchanged, although the current quantity was still read
                // for each line.
                StockEffect.NONE -> null
            }
            // Passes the absolute result, not a delta, because upsert replaces the stored
            // quantity.
            if (newQuantity != null) upsert(c, tenantId, warehouseId, line, newQuantity)
        }
        return ok(Unit)
    }

    override fun listInTransit(
        c: Connection,
        toWarehouseId: UUID,
    ): List<TransitLine> = c.prepareStatement(
        """
        SELECT document_id, from_warehouse, to_warehouse, product_id,
               lot_code, expiry_on, quantity_milli
          FROM stock_in_transit
         WHERE to_warehouse = ?
         ORDER BY sent_at
        """.trimIndent(),
    ).use { ps ->
        ps.setObject(1, toWarehouseId)
        // Lists every transit row headed to the warehouse, ordered by sent_at.
        ps.executeQuery().use { rs ->
            buildList { while (rs.next()) add(rs.toTransit()) }
        }
    }

    override fun acceptTransfer(
        c: Connection,
        tenantId: UUID,
        documentId: UUID,
        accepted: Map<UUID, Long>,
    ): DomainResult<TransitAcceptance> {
        // The row order decides how accepted quantities are shared out: sent_at first, then the
        // earliest expiry with undated rows last, then lot code.
        val sent = c.prepareStatement(
            """
            SELECT document_id, from_warehouse, to_warehouse, product_id,
                   lot_code, expiry_on, quantity_milli
              FROM stock_in_transit
             WHERE document_id = ?
             ORDER BY sent_at, expiry_on NULLS LAST, lot_code
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toTransit()) } }
        }
        // A document that has no transit rows, including one whose rows were already accepted and
        // deleted, returns NothingInTransit.
        if (sent.isEmpty()) {
            return err(WarehouseError.NothingInTransit(documentId.toString()))
        }

        val taken = mutableListOf<TransitLine>()
        val shortfall = mutableListOf<TransitLine>()
        // Принятое по товару делится по его строкам по порядку.
        val left = accepted.toMutableMap()
        sent.forEach { line ->
            // Принято не меньше нуля и не больше отправленного.
            val got = (left[line.productId] ?: 0L).coerceIn(0L, line.quantityMilli)
            if (got > 0) {
                // got > 0 is only possible when the product is a key in left, so getValue cannot
                // throw.
                left[line.productId] = left.getValue(line.productId) - got
                // Приезжает как оприходование.
                val arrival = applyCompletedDocument(
                    c, tenantId, DocumentType.RECEIPT, line.toWarehouseId,
                    listOf(StockMovement(
                        productId = line.productId,
                        cellId = null,
                        actualMilli = got,
                        lotCode = line.lotCode,
                        expiryOn = line.expiryOn,
                    )),
                    null,
                )
                // The receipt is booked at the destination with a null cell but keeps its lot and
                // expiry. A failure returns before the transit rows are deleted.
                if (arrival is DomainResult.Err) return arrival
                taken += line.copy(quantityMilli = got)
            }
            val missing = line.quantityMilli - got
            if (missing > 0) shortfall += line.copy(quantityMilli = missing)
        }
        // Акцепт закрывает перемещение целиком.
        c.prepareStatement("DELETE FROM stock_in_transit WHERE document_id = ?").use { ps ->
            ps.setObject(1, documentId)
            // Shortfall lines are only reported back; after this delete, none of the document's
            // lines remain in transit.
            ps.executeUpdate()
        }
        return ok(TransitAcceptance(taken, shortfall))
    }

    /**
     * Expiry is turned into the yyyy-mm-dd text of java.sql.Date.toString, which is the form
     * setExpiry and Date.valueOf read back.
     */
    private fun ResultSet.toTransit(): TransitLine = TransitLine(
        documentId = getObject("document_id", UUID::class.java),
        fromWarehouseId = getObject("from_warehouse", UUID::class.java),
        toWarehouseId = getObject("to_warehouse", UUID::class.java),
        productId = getObject("product_id", UUID::class.java),
        lotCode = getString("lot_code"),
        expiryOn = getDate("expiry_on")?.toString(),
        quantityMilli = getLong("quantity_milli"),
    )

    override fun listWarehouses(c: Connection): List<WarehouseRef> =
        c.prepareStatement("SELECT id, code, name FROM warehouse ORDER BY code").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(WarehouseRef(
                            rs.getObject("id", UUID::class.java),
                            rs.getString("code"), rs.getString("name")))
                    }
                }
            }
        }

    /**
     * Soonest expiry comes first and undated rows come last, then product and lot.
     */
    override fun listStock(c: Connection, warehouseId: UUID): List<StockView> =
        c.prepareStatement(
            """
            SELECT product_id, cell_id, quantity_milli, lot_code, expiry_on
              FROM stock_balance
             WHERE warehouse_id = ?
             ORDER BY expiry_on NULLS LAST, product_id, lot_code
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, warehouseId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            StockView(
                                productId = rs.getObject("product_id", UUID::class.java),
                                cellId = rs.getObject("cell_id", UUID::class.java),
                                quantityMilli = rs.getLong("quantity_milli"),
                                lotCode = rs.getString("lot_code"),
                                expiryOn = rs.getDate("expiry_on")?.toString(),
                            ),
                        )
                    }
                }
            }
        }

    override fun listCells(c: Connection, warehouseId: UUID): List<CellRef> {
        val cells = c.prepareStatement(
            """
            SELECT id, warehouse_id, code, walk_order, neighbor_prev, neighbor_next
              FROM cell
             WHERE warehouse_id = ?
             ORDER BY walk_order, code
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, warehouseId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toCell()) } }
        }
        // Cells arrive in walk order, and neighbours that were not stored are then filled in from
        // that order.
        return withWalkNeighbors(cells)
    }

    override fun findCell(
        c: Connection,
        warehouseId: UUID,
        code: String,
    ): CellRef? {
        // A code that CellCode.parse rejects returns null without a query. A valid code is looked
        // up in its parsed form.
        val normalized = (CellCode.parse(code) as? DomainResult.Ok)
            ?.value
            ?.value
            ?: return null
        return c.prepareStatement(
            "SELECT id, warehouse_id, code, walk_order, neighbor_prev, neighbor_next " +
                "FROM cell WHERE warehouse_id = ? AND code = ?",
        ).use { ps ->
            ps.setObject(1, warehouseId)
            ps.setString(2, normalized)
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.toCell() else null
            }
        }
    }

    override fun planPick(
        c: Connection,
        warehouseId: UUID,
        productId: UUID,
        requiredMilli: Long,
    ): List<PickAllocation> {
        // A demand of zero or less returns an empty plan without querying.
        if (requiredMilli <= 0) return emptyList()
        // Only positive balances are read. The LEFT JOIN keeps balances without a cell, and those
        // get a null cellCode.
        val rows = c.prepareStatement(
            """
            SELECT sb.lot_code, sb.expiry_on, sb.quantity_milli, cell.code AS cell_code
              FROM stock_balance sb
              LEFT JOIN cell ON cell.id = sb.cell_id
             WHERE sb.warehouse_id = ?
               AND sb.product_id = ?
               AND sb.quantity_milli > 0
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, warehouseId)
            ps.setObject(2, productId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(PickAllocation(
                            cellCode = rs.getString("cell_code"),
                            lotCode = rs.getString("lot_code"),
                            expiryOn = rs.getDate("expiry_on")?.toString(),
                            quantityMilli = rs.getLong("quantity_milli"),
                        ))
                    }
                }
            }
        }

        // Идентификатор партии — индекс строки в `rows`.
        val batches = rows.mapIndexed { index, row ->
            PickableBatch(
                batchId = index.toString(),
                expiry = row.expiryOn?.let {
                    (ExpiryDate.parse(it) as? DomainResult.Ok)?.value
                },
                availableMilli = row.quantityMilli,
            )
        }
        // Batch ids are row indexes, so toInt maps each allocated batch back to its row. The
        // allocated amount then replaces the stored balance in the copy. An expiry that
        // ExpiryDate.parse rejects reaches Fefo as null.
        return Fefo.allocate(batches, requiredMilli).map { (batch, take) ->
            rows[batch.batchId.toInt()].copy(quantityMilli = take)
        }
    }

    /**
     * Returns one row, or null when there is no positive balance. The row is chosen by earliest
     * expiry with undated last, then by the cell's walk order with cell-less balances last, then
     * by cell code.
     */
    override fun suggestPick(
        c: Connection,
        warehouseId: UUID,
        productId: UUID,
    ): PickHint? = c.prepareStatement(
        """
        SELECT cell.code AS cell_code, sb.lot_code, sb.expiry_on, sb.quantity_milli
          FROM stock_balance sb
          LEFT JOIN cell ON cell.id = sb.cell_id
         WHERE sb.warehouse_id = ?
           AND sb.product_id = ?
           AND sb.quantity_milli > 0
         ORDER BY sb.expiry_on NULLS LAST, cell.walk_order NULLS LAST, cell.code
         LIMIT 1
        """.trimIndent(),
    ).use { ps ->
        ps.setObject(1, warehouseId)
        ps.setObject(2, productId)
        ps.executeQuery().use { rs -> if (rs.next()) rs.toHint() else null }
    }

    /**
     * Looks at every cell of the warehouse. A cell that already has a balance row for the product
     * ranks first, even if that balance is zero. Otherwise the first cell in walk order is
     * returned with quantity 0 from COALESCE and a null lot and expiry. Null only when the
     * warehouse has no cells.
     */
    override fun suggestPlace(
        c: Connection,
        warehouseId: UUID,
        productId: UUID,
    ): PickHint? = c.prepareStatement(
        """
        SELECT cell.code AS cell_code, sb.lot_code, sb.expiry_on, COALESCE(sb.quantity_milli, 0) AS quantity_milli
          FROM cell
          LEFT JOIN stock_balance sb
                 ON sb.cell_id = cell.id
                AND sb.warehouse_id = cell.warehouse_id
                AND sb.product_id = ?
         WHERE cell.warehouse_id = ?
         ORDER BY CASE WHEN sb.product_id IS NULL THEN 1 ELSE 0 END, cell.walk_order, cell.code
         LIMIT 1
        """.trimIndent(),
    ).use { ps ->
        ps.setObject(1, productId)
        // Parameters follow the text: the product is bound in the JOIN condition before the
        // warehouse in WHERE.
        ps.setObject(2, warehouseId)
        ps.executeQuery().use { rs -> if (rs.next()) rs.toHint() else null }
    }

    /**
     * getLong gives 0 for a SQL NULL quantity, and a null expiry stays null.
     */
    private fun ResultSet.toHint() = PickHint(
        cellCode = getString("cell_code"),
        lotCode = getString("lot_code"),
        expiryOn = getDate("expiry_on")?.toString(),
        quantityMilli = getLong("quantity_milli"),
    )

    /**
     * A null walk_order is read as 0 by getInt.
     */
    private fun ResultSet.toCell() = CellRef(
        id = getObject("id", UUID::class.java),
        warehouseId = getObject("warehouse_id", UUID::class.java),
        code = getString("code"),
        walkOrder = getInt("walk_order"),
        neighborPrev = getString("neighbor_prev"),
        neighborNext = getString("neighbor_next"),
    )

    // Недостающих соседей берём из порядка обхода.
    private fun withWalkNeighbors(cells: List<CellRef>): List<CellRef> {
        // Stored neighbours win; only missing ones are filled. Cells A, B and C with walk orders
        // 1, 2 and 3 and no stored neighbours give A (null, B), B (A, C) and C (B, null).
        val ordered = cells.sortedWith(compareBy({ it.walkOrder }, { it.code }))
        return ordered.mapIndexed { index, cell ->
            cell.copy(
                neighborPrev = cell.neighborPrev ?: ordered.getOrNull(index - 1)?.code,
                neighborNext = cell.neighborNext ?: ordered.getOrNull(index + 1)?.code,
            )
        }
    }

    /**
     * IS NOT DISTINCT FROM treats NULLs as equal, so a line without a cell, lot or expiry finds
     * the balance stored without them. When no row matches, the balance is 0.
     */
    private fun currentQuantity(
        c: Connection,
        warehouseId: UUID,
        line: StockMovement,
    ): Long = c.prepareStatement(
        """
        SELECT quantity_milli
          FROM stock_balance
         WHERE warehouse_id = ?
           AND product_id = ?
           AND cell_id IS NOT DISTINCT FROM ?
           AND lot_code IS NOT DISTINCT FROM ?
           AND expiry_on IS NOT DISTINCT FROM ?
        """.trimIndent(),
    ).use { ps ->
        ps.setObject(1, warehouseId)
        ps.setObject(2, line.productId)
        ps.setObject(3, line.cellId)
        ps.setString(4, line.lotCode)
        ps.setExpiry(5, line.expiryOn)
        ps.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
    }

    /**
     * The random id is used only when a new row is inserted. On a stock_balance_unique conflict
     * the stored quantity is replaced by the value computed by the caller.
     */
    private fun upsert(
        c: Connection,
        tenantId: UUID,
        warehouseId: UUID,
        line: StockMovement,
        quantityMilli: Long,
    ) {
        c.prepareStatement(
            """
            INSERT INTO stock_balance
                   (id, tenant_id, warehouse_id, cell_id, product_id, lot_code, expiry_on, quantity_milli)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT ON CONSTRAINT stock_balance_unique
            DO UPDATE SET quantity_milli = EXCLUDED.quantity_milli
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, warehouseId)
            ps.setObject(4, line.cellId)
            ps.setObject(5, line.productId)
            ps.setString(6, line.lotCode)
            ps.setExpiry(7, line.expiryOn)
            ps.setLong(8, quantityMilli)
            ps.executeUpdate()
        }
    }
}

/** Ставит срок годности параметром или SQL NULL, если срока нет. */
internal fun PreparedStatement.setExpiry(index: Int, expiryOn: String?) {
    if (expiryOn == null) {
        setNull(index, Types.DATE)
    } else {
        // Date.valueOf expects yyyy-[m]m-[d]d and throws IllegalArgumentException for any other
        // text.
        setObject(index, Date.valueOf(expiryOn))
    }
}
