/*
 * Stores warehouse documents and their lines through plain SQL, with quantities kept as
 * thousandths in *_milli columns. The private header lookup supplies the tenant and status for the
 * scan, serial, photo, reason and status methods. The shared summaries query backs list, find and
 * findAssigned. createTask writes the document row, then its numbered lines, then links the
 * device. recordScan matches the scan to a line or appends a new one, then bumps the document
 * version and status. changeStatus locks the document row before validating the transition and
 * writing the log.
 */
package ru.ixlevia.server.documents

import java.sql.Connection
import java.sql.ResultSet
import java.time.Instant
import java.util.UUID

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.crossdock.CrossDockPlan
import ru.ixlevia.domain.document.DocumentStatus
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.shelflife.ShelfLifePolicy
import ru.ixlevia.domain.value.Quantity
import ru.ixlevia.server.catalog.ProductCatalog
import ru.ixlevia.server.warehouse.setExpiry

/**
 * Документы на JDBC: `document`, его строки (`document_line`), назначенные устройства
 * (`document_device`), серийные номера, вложения и журнал статусов.
 *
 * Все методы работают на соединении вызывающего и транзакцией не управляют.
 */
class JdbcDocumentService(private val catalog: ProductCatalog) : DocumentService {

    /**
     * Reads one policy row per tenant. When the tenant has no row, ShelfLifePolicy() with its
     * defaults is returned.
     */
    override fun shelfLifePolicy(c: Connection, tenantId: UUID): ShelfLifePolicy =
        c.prepareStatement(
            "SELECT min_remaining_days, min_remaining_percent FROM shelf_life_policy WHERE tenant_id = ?",
        ).use { ps ->
            ps.setObject(1, tenantId)
            // getObject with an Int? cast keeps a SQL NULL as null, whereas getInt would turn it
            // into 0.
            ps.executeQuery().use { rs ->
                if (!rs.next()) ShelfLifePolicy()
                else ShelfLifePolicy(rs.getObject(1) as Int?, rs.getObject(2) as Int?)
            }
        }

    /**
     * This is an upsert keyed on tenant_id, so a second call replaces both limits, including with
     * the nulls in policy.
     */
    override fun setShelfLifePolicy(c: Connection, tenantId: UUID, policy: ShelfLifePolicy) {
        c.prepareStatement(
            """
            INSERT INTO shelf_life_policy(tenant_id, min_remaining_days, min_remaining_percent)
            VALUES (?, ?, ?)
            ON CONFLICT (tenant_id) DO UPDATE SET
                min_remaining_days = EXCLUDED.min_remaining_days,
                min_remaining_percent = EXCLUDED.min_remaining_percent
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, tenantId)
            ps.setObject(2, policy.minRemainingDays)
            ps.setObject(3, policy.minRemainingPercent)
            ps.executeUpdate()
        }
    }

    /**
     * Returns all documents, newest first.
     */
    override fun list(c: Connection): List<DocumentSummary> = summaries(c, "ORDER BY d.created_at DESC")

    /**
     * The LEFT JOIN to pick_batch_slot can return one row per slot, and firstOrNull keeps only the
     * first of them.
     */
    override fun find(c: Connection, documentId: UUID): DocumentSummary? =
        summaries(c, "WHERE d.id = ?", documentId).firstOrNull()

    /**
     * Only NEW and IN_PROGRESS documents linked through document_device are returned, oldest
     * first. The device_id column on document is not consulted here.
     */
    override fun findAssigned(c: Connection, deviceId: UUID): List<DocumentSummary> =
        summaries(
            c,
            """
            WHERE d.status IN ('NEW', 'IN_PROGRESS')
              AND d.id IN (SELECT document_id FROM document_device WHERE device_id = ?)
            ORDER BY d.created_at
            """.trimIndent(),
            deviceId,
        )

    /**
     * Lines come back in line_no order. planned is null for lines that recordScan added outside
     * the plan. expiry_on becomes a yyyy-mm-dd string via java.sql.Date.toString.
     */
    override fun findLines(c: Connection, documentId: UUID): List<DocumentLineView> =
        c.prepareStatement(
            """
            SELECT product_id, cell_id, planned_milli, actual_milli, lot_code, expiry_on, discrepancy_reason
              FROM document_line
             WHERE document_id = ?
             ORDER BY line_no
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        DocumentLineView(
                            productId = rs.getObject("product_id", UUID::class.java),
                            cellId = rs.getObject("cell_id", UUID::class.java),
                            planned = (rs.getObject("planned_milli") as Long?)?.let(::Quantity),
                            actual = Quantity(rs.getLong("actual_milli")),
                            lotCode = rs.getString("lot_code"),
                            expiryOn = rs.getDate("expiry_on")?.toString(),
                            discrepancyReason = rs.getString("discrepancy_reason"),
                        ),
                    )
                }
            }
        }

    /**
     * Отказы: нет строк у типа, который без них не провести ([DocumentError.PlannedLinesRequired]),
     * план не больше нуля ([DocumentError.NonPositivePlanned]), неизвестный товар
     * ([DocumentError.ProductNotFound]).
     */
    override fun createTask(
        c: Connection,
        tenantId: UUID,
        warehouseId: UUID,
        deviceId: UUID,
        lines: List<PlannedLine>,
        type: DocumentType,
        destWarehouseId: UUID?,
        blind: Boolean,
        requireCell: Boolean,
        sourceRef: String?,
        reason: String?,
        reasonComment: String?,
        priceMilli: Long?,
    ): DomainResult<UUID> {
        // For a type whose decreasesStock is true, empty lines are refused. Other types may start
        // empty and get their lines only from scans.
        if (lines.isEmpty() && type.decreasesStock) return err(DocumentError.PlannedLinesRequired(type.name))
        // Only the first offending line is reported; for example, plannedMilli 0 yields
        // NonPositivePlanned(productId, 0). All three checks run before any insert, so a refused
        // task leaves no rows.
        lines.firstOrNull { it.plannedMilli <= 0 }?.let {
            return err(DocumentError.NonPositivePlanned(it.productId.toString(), it.plannedMilli))
        }
        if (lines.any { !catalog.exists(c, it.productId) }) return err(DocumentError.ProductNotFound)

        // The id is generated here so the lines and the device link can reference it within the
        // same connection.
        val documentId = UUID.randomUUID()
        c.prepareStatement(
            """
            INSERT INTO document(id, tenant_id, type, status, warehouse_id, dest_warehouse_id, device_id,
                                 blind, require_cell, source_ref, reason, reason_comment, price_milli)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.setObject(2, tenantId)
            ps.setString(3, type.name)
            ps.setString(4, DocumentStatus.NEW.name)
            ps.setObject(5, warehouseId)
            ps.setObject(6, destWarehouseId)
            ps.setObject(7, deviceId)
            ps.setBoolean(8, blind)
            ps.setBoolean(9, requireCell)
            ps.setString(10, sourceRef)
            ps.setString(11, reason)
            ps.setString(12, reasonComment)
            ps.setObject(13, priceMilli)
            ps.executeUpdate()
        }
        // Line numbers start at 1 and follow list order, and actual starts at 0. That zero is what
        // recordScan treats as "not yet scanned".
        lines.forEachIndexed { index, line ->
            insertLine(c, tenantId, documentId, index + 1, line.productId, line.cellId, line.lotCode, line.expiryOn,
                line.plannedMilli, 0)
        }
        // The same device goes into document.device_id and into document_device. findAssigned
        // reads only the latter, so without this call the device would not see its task.
        assignDevice(c, tenantId, documentId, deviceId)
        return ok(documentId)
    }

    /**
     * MAX over an empty table yields one row holding NULL, so the method returns null when there
     * are no documents.
     */
    override fun latestChange(c: Connection): Instant? =
        c.prepareStatement("SELECT MAX(updated_at) FROM document").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getTimestamp(1)?.toInstant() else null }
        }

    /**
     * Прибавляет [increment] к строке товара: к строке с теми же ячейкой, партией и сроком, иначе к первой
     * ещё не сканированной, чьи ячейка, партия и срок не заданы или совпадают со сканом (она принимает
     * ячейку, партию и срок скана); такой строки нет — начинается внеплановая. Первый скан переводит
     * документ в работу.
     */
    override fun recordScan(
        c: Connection,
        documentId: UUID,
        productId: UUID,
        increment: Quantity,
        cellId: UUID?,
        lotCode: String?,
        expiryOn: String?,
        serialCode: String?,
        deviceId: UUID?,
    ): DomainResult<Quantity> {
        // The tenant is needed in case the scan has to insert a new line.
        val (tenantId, status) = header(c, documentId) ?: return err(DocumentError.DocumentNotFound)
        if (!status.editable) return err(DocumentError.DocumentNotEditable(status.name))
        if (!catalog.exists(c, productId)) return err(DocumentError.ProductNotFound)

        val updated = c.prepareStatement(
            """
            WITH s AS (SELECT CAST(? AS bigint) AS increment, CAST(? AS uuid) AS document_id, CAST(? AS uuid) AS product_id,
                              CAST(? AS uuid) AS cell_id, CAST(? AS text) AS lot_code, CAST(? AS date) AS expiry_on)
            UPDATE document_line l
               SET actual_milli = l.actual_milli + s.increment,
                   cell_id = s.cell_id, lot_code = s.lot_code, expiry_on = s.expiry_on
              FROM s
             WHERE l.id = (SELECT m.id FROM document_line m
                            WHERE m.document_id = s.document_id AND m.product_id = s.product_id
                              AND ((m.cell_id, m.lot_code, m.expiry_on) IS NOT DISTINCT FROM (s.cell_id, s.lot_code, s.expiry_on)
                                   OR m.actual_milli = 0 AND (m.cell_id IS NULL OR m.cell_id = s.cell_id)
                                      AND (m.lot_code IS NULL OR m.lot_code = s.lot_code)
                                      AND (m.expiry_on IS NULL OR m.expiry_on = s.expiry_on))
                            ORDER BY (m.cell_id, m.lot_code, m.expiry_on) IS NOT DISTINCT FROM (s.cell_id, s.lot_code, s.expiry_on) DESC,
                                     m.line_no
                            LIMIT 1)
            RETURNING l.actual_milli
            """.trimIndent(),
        ).use { ps ->
            ps.setLong(1, increment.thousandths)
            // The parameter order must match the column order in s: increment, document, product,
            // cell, lot, expiry.
            ps.setObject(2, documentId)
            ps.setObject(3, productId)
            ps.setObject(4, cellId)
            ps.setString(5, lotCode)
            // This uses the same setExpiry helper that insertLine applies to its expiry parameter.
            ps.setExpiry(6, expiryOn)
            // RETURNING gives the line's new total. No matched row means null, which triggers the
            // insert branch.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else null }
        }
        val actual = updated ?: run {
            // The next number is the current maximum plus 1, or 1 when the document has no lines.
            // The aggregate always returns a row, so rs.next() is not checked.
            val lineNo = c.prepareStatement(
                "SELECT COALESCE(MAX(line_no), 0) + 1 FROM document_line WHERE document_id = ?",
            ).use { ps ->
                ps.setObject(1, documentId)
                ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
            }
            // A null planned value marks the line as outside the plan, and its actual is the whole
            // increment.
            insertLine(c, tenantId, documentId, lineNo, productId, cellId, lotCode, expiryOn, null, increment.thousandths)
            increment.thousandths
        }
        // By this point the quantity has already been written on the connection. An error from the
        // serial leaves undoing that to the caller's transaction.
        if (serialCode != null) {
            val kept = recordSerial(c, documentId, productId, serialCode)
            if (kept is DomainResult.Err) return kept
        }
        // Every scan bumps version. Only NEW moves to IN_PROGRESS. COALESCE keeps the first scan
        // time in started_at, and completionStats measures from it.
        c.prepareStatement(
            """
            UPDATE document SET version = version + 1,
                   status = CASE WHEN status = 'NEW' THEN 'IN_PROGRESS' ELSE status END,
                   started_at = COALESCE(started_at, now())
             WHERE id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.executeUpdate()
        }
        return ok(Quantity(actual))
    }

    /**
     * The serial is trimmed before use. Repeating the same document, product and serial inserts
     * nothing, yet still returns ok. The document's status is not checked here.
     */
    override fun recordSerial(c: Connection, documentId: UUID, productId: UUID, serial: String): DomainResult<String> {
        val value = serial.trim()
        if (value.isEmpty()) return err(DomainError.EmptyValue("serial"))
        val (tenantId, _) = header(c, documentId) ?: return err(DocumentError.DocumentNotFound)
        c.prepareStatement(
            """
            INSERT INTO document_serial(id, tenant_id, document_id, product_id, serial)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (document_id, product_id, serial) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, documentId)
            ps.setObject(4, productId)
            ps.setString(5, value)
            ps.executeUpdate()
        }
        return ok(value)
    }

    /**
     * created_at sets the order, and serial breaks ties between rows with the same timestamp.
     */
    override fun listSerials(c: Connection, documentId: UUID): List<DocumentSerialView> =
        c.prepareStatement(
            "SELECT product_id, serial FROM document_serial WHERE document_id = ? ORDER BY created_at, serial",
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(DocumentSerialView(rs.getObject(1, UUID::class.java), rs.getString(2))) }
            }
        }

    /** Фото проходит [PhotoRules.check]; байты хранятся, только если пришли. */
    override fun attachPhoto(
        c: Connection,
        tenantId: UUID,
        documentId: UUID,
        productId: UUID?,
        sha256: String,
        contentType: String,
        payload: ByteArray?,
    ): DomainResult<DocumentAttachmentView> {
        // This call only checks that the document exists; the tenant comes from the argument.
        header(c, documentId) ?: return err(DocumentError.DocumentNotFound)
        // A successful check yields the content type that gets stored. A failure is returned
        // unchanged.
        val type = when (val checked = PhotoRules.check(sha256, contentType, payload)) {
            is DomainResult.Err -> return checked
            is DomainResult.Ok -> checked.value
        }
        // The hash is trimmed and lowercased before both storing and returning it. The id is fixed
        // here so the returned view matches the inserted row.
        val view = DocumentAttachmentView(UUID.randomUUID(), documentId, productId, "PHOTO", sha256.trim().lowercase(), type)
        c.prepareStatement(
            """
            INSERT INTO document_attachment(id, tenant_id, document_id, product_id, kind, sha256, content_type, bytes)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, view.id)
            ps.setObject(2, tenantId)
            ps.setObject(3, documentId)
            ps.setObject(4, productId)
            ps.setString(5, view.kind)
            ps.setString(6, view.sha256)
            ps.setString(7, view.contentType)
            // A null payload leaves the bytes column empty, so loadAttachment later returns null
            // for this attachment.
            ps.setBytes(8, payload)
            ps.executeUpdate()
        }
        return ok(view)
    }

    override fun listAttachments(c: Connection, documentId: UUID): List<DocumentAttachmentView> =
        c.prepareStatement(
            """
            SELECT id, document_id, product_id, kind, sha256, content_type
              FROM document_attachment
             WHERE document_id = ?
             ORDER BY created_at
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        DocumentAttachmentView(
                            rs.getObject(1, UUID::class.java), rs.getObject(2, UUID::class.java),
                            rs.getObject(3, UUID::class.java), rs.getString(4), rs.getString(5), rs.getString(6),
                        ),
                    )
                }
            }
        }

    /** Вложение без байтов (они не дошли) скачать нельзя — null. */
    override fun loadAttachment(c: Connection, attachmentId: UUID): AttachmentContent? =
        c.prepareStatement("SELECT bytes, content_type, sha256 FROM document_attachment WHERE id = ?").use { ps ->
            ps.setObject(1, attachmentId)
            // Null is returned both for an unknown id and for a row with no bytes.
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else rs.getBytes(1)?.let { AttachmentContent(it, rs.getString(2), rs.getString(3)) }
            }
        }

    /**
     * Приёмка против открытого спроса отборов и отгрузок того же склада, старые заказы — первыми.
     * Пока приёмка открыта, несканированная строка идёт по плану; завершённая — только по факту.
     */
    override fun crossDockPlan(c: Connection, receiptDocumentId: UUID): DomainResult<CrossDockPlan> {
        val receipt = find(c, receiptDocumentId) ?: return err(DocumentError.DocumentNotFound)
        // Only RECEIPT documents can feed a cross-dock plan.
        if (receipt.type != DocumentType.RECEIPT) return err(DocumentError.WrongDocumentType(receipt.type.name))
        // Quantities are summed per product id string. Example: while the receipt is open, a line
        // with planned 5000 and actual 0 counts 5000, and a line with actual 2000 counts 2000.
        // Once the receipt is not editable, takeIf passes even for 0, so that first line counts 0
        // instead of its plan.
        val received = findLines(c, receiptDocumentId)
            .groupBy({ it.productId.toString() }) { line ->
                line.actual.thousandths.takeIf { it > 0 || !receipt.status.editable } ?: line.planned?.thousandths ?: 0
            }
            .mapValues { (_, quantities) -> quantities.sum() }
        // Open demand is planned minus actual on PICKING and SHIPMENT documents of the receipt's
        // warehouse. Lines with a null planned value fail the comparison and are left out. The
        // order is oldest document first, then line_no.
        val demand = c.prepareStatement(
            """
            SELECT l.document_id, l.product_id, l.planned_milli - l.actual_milli AS open_milli
              FROM document_line l
              JOIN document d ON d.id = l.document_id
             WHERE d.warehouse_id = ? AND d.type IN ('PICKING', 'SHIPMENT') AND d.status IN ('NEW', 'IN_PROGRESS')
               AND l.planned_milli > l.actual_milli
             ORDER BY d.created_at, l.line_no
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, receipt.warehouseId)
            ps.executeQuery().use { rs ->
                buildList {
                    // The ids are read as strings, which matches the string keys in received.
                    while (rs.next()) add(CrossDockPlan.Demand(rs.getString(1), rs.getString(2), rs.getLong(3)))
                }
            }
        }
        return ok(CrossDockPlan.plan(received, demand))
    }

    /** По устройству задания: завершённые документы, их строки и медиана от первого скана до завершения. */
    override fun completionStats(c: Connection): List<DeviceCompletionStat> =
        c.prepareStatement(
            """
            SELECT d.device_id, count(*) AS documents,
                   sum((SELECT count(*) FROM document_line l WHERE l.document_id = d.id)) AS lines,
                   percentile_cont(0.5) WITHIN GROUP (
                       ORDER BY extract(epoch FROM d.completed_at - COALESCE(d.started_at, d.created_at))
                   ) AS median_seconds
              FROM document d
             WHERE d.completed_at IS NOT NULL
             GROUP BY d.device_id
             ORDER BY d.device_id
            """.trimIndent(),
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    // The percentile_cont median is a double of seconds, rounded to a long here. A
                    // document completed without any scan is timed from created_at instead. Rows
                    // are grouped by document.device_id, not by document_device. The line count
                    // includes lines added outside the plan.
                    while (rs.next()) add(
                        DeviceCompletionStat(
                            rs.getObject(1, UUID::class.java), rs.getLong(2), rs.getLong(3), Math.round(rs.getDouble(4)),
                        ),
                    )
                }
            }
        }

    /**
     * Linking the same device twice has no effect.
     */
    override fun assignDevice(c: Connection, tenantId: UUID, documentId: UUID, deviceId: UUID) {
        c.prepareStatement(
            """
            INSERT INTO document_device(tenant_id, document_id, device_id) VALUES (?, ?, ?)
            ON CONFLICT (document_id, device_id) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, tenantId)
            ps.setObject(2, documentId)
            ps.setObject(3, deviceId)
            ps.executeUpdate()
        }
    }

    /**
     * Devices come back in the order they were assigned.
     */
    override fun assignedDevices(c: Connection, documentId: UUID): List<UUID> =
        c.prepareStatement("SELECT device_id FROM document_device WHERE document_id = ? ORDER BY assigned_at").use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getObject(1, UUID::class.java)) } }
        }

    /** Причина ложится на строки товара [productId] или на все строки; товара нет в документе — отказ. */
    override fun applyDiscrepancyReason(
        c: Connection,
        documentId: UUID,
        reason: String,
        productId: UUID?,
    ): DomainResult<String> {
        val text = reason.trim()
        // A blank reason is refused before the document lookup.
        if (text.isEmpty()) return err(DomainError.EmptyValue("reason"))
        header(c, documentId) ?: return err(DocumentError.DocumentNotFound)
        // A null productId makes the CAST(? AS uuid) IS NULL test true, so every line of the
        // document gets the reason. Because placeholders are positional, productId is bound twice.
        val updated = c.prepareStatement(
            """
            UPDATE document_line SET discrepancy_reason = ?
             WHERE document_id = ? AND (CAST(? AS uuid) IS NULL OR product_id = CAST(? AS uuid))
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, text)
            ps.setObject(2, documentId)
            ps.setObject(3, productId)
            ps.setObject(4, productId)
            ps.executeUpdate()
        }
        // Zero updated rows is an error only when a product was named. For a whole-document update
        // on a document with no lines, the method still returns ok.
        if (productId != null && updated == 0) return err(DocumentError.ProductNotFound)
        return ok(text)
    }

    /** Переход по [DocumentStatus.canMoveTo] с записью в журнал статусов. */
    override fun changeStatus(
        c: Connection,
        documentId: UUID,
        target: DocumentStatus,
        actorType: String,
        actorId: UUID?,
    ): DomainResult<DocumentStatus> {
        // FOR UPDATE holds the row lock until the caller's transaction ends. Concurrent
        // transitions therefore run one after another, and from_status in the log matches the
        // status that was actually replaced.
        val (tenantId, current) = header(c, documentId, forUpdate = true) ?: return err(DocumentError.DocumentNotFound)
        // A refused transition reuses DocumentNotEditable, carrying the current status name.
        if (!current.canMoveTo(target)) return err(DocumentError.DocumentNotEditable(current.name))
        // completed_at is set only when the target is COMPLETED; any other target keeps the
        // existing value. The target is bound twice, at positions 1 and 2.
        c.prepareStatement(
            """
            UPDATE document SET status = ?, version = version + 1,
                   completed_at = CASE WHEN ? = 'COMPLETED' THEN now() ELSE completed_at END
             WHERE id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, target.name)
            ps.setString(2, target.name)
            ps.setObject(3, documentId)
            ps.executeUpdate()
        }
        // Each successful transition adds exactly one log row, with the from and to statuses and
        // the actor.
        c.prepareStatement(
            """
            INSERT INTO document_status_log(id, tenant_id, document_id, from_status, to_status, actor_type, actor_id)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, documentId)
            ps.setString(4, current.name)
            ps.setString(5, target.name)
            ps.setString(6, actorType)
            ps.setObject(7, actorId)
            ps.executeUpdate()
        }
        return ok(target)
    }

    /** Арендатор и статус документа; null — документа нет. */
    private fun header(c: Connection, documentId: UUID, forUpdate: Boolean = false): Pair<UUID, DocumentStatus>? =
        c.prepareStatement("SELECT tenant_id, status FROM document WHERE id = ?" + if (forUpdate) " FOR UPDATE" else "")
            .use { ps ->
                ps.setObject(1, documentId)
                // DocumentStatus.valueOf throws if the stored status text has no matching
                // constant.
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.getObject(1, UUID::class.java) to DocumentStatus.valueOf(rs.getString(2)) else null
                }
            }

    /**
     * In the code shown, this is the only line insert. createTask calls it with a plan and actual
     * 0, and recordScan calls it with a null plan and actual equal to the increment.
     */
    private fun insertLine(
        c: Connection, tenantId: UUID, documentId: UUID, lineNo: Int, productId: UUID, cellId: UUID?,
        lotCode: String?, expiryOn: String?, plannedMilli: Long?, actualMilli: Long,
    ) {
        c.prepareStatement(
            """
            INSERT INTO document_line(id, tenant_id, document_id, line_no, product_id, cell_id, lot_code, expiry_on,
                                      planned_milli, actual_milli)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, documentId)
            ps.setInt(4, lineNo)
            ps.setObject(5, productId)
            ps.setObject(6, cellId)
            ps.setString(7, lotCode)
            ps.setExpiry(8, expiryOn)
            ps.setObject(9, plannedMilli)
            ps.setLong(10, actualMilli)
            ps.executeUpdate()
        }
    }

    /** Сводки документов с пакетом сборки и ячейкой тележки; [tail] — условие и порядок. */
    private fun summaries(c: Connection, tail: String, vararg params: Any): List<DocumentSummary> =
        c.prepareStatement(
            """
            SELECT d.id, d.type, d.status, d.warehouse_id, d.version, d.dest_warehouse_id, d.blind, d.require_cell,
                   d.source_ref, d.reason, d.updated_at, d.price_milli, b.code AS batch_code, s.slot_code
              FROM document d
              LEFT JOIN pick_batch_slot s ON s.document_id = d.id
              LEFT JOIN pick_batch b ON b.id = s.batch_id
            """.trimIndent() + "\n" + tail,
        ).use { ps ->
            params.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
            // The values in params fill the placeholders in tail, in order; every call shown
            // passes at most one.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toSummary()) } }
        }

    /**
     * The cast of price_milli keeps a SQL NULL as null, whereas getLong would give 0. A null
     * updated_at also stays null.
     */
    private fun ResultSet.toSummary() = DocumentSummary(
        id = getObject("id", UUID::class.java),
        type = DocumentType.valueOf(getString("type")),
        status = DocumentStatus.valueOf(getString("status")),
        warehouseId = getObject("warehouse_id", UUID::class.java),
        version = getLong("version"),
        destWarehouseId = getObject("dest_warehouse_id", UUID::class.java),
        blind = getBoolean("blind"),
        requireCell = getBoolean("require_cell"),
        sourceRef = getString("source_ref"),
        reason = getString("reason"),
        updatedAt = getTimestamp("updated_at")?.toInstant(),
        priceMilli = getObject("price_milli") as Long?,
        pickBatchCode = getString("batch_code"),
        cartSlot = getString("slot_code"),
    )
}
