/*
 * Connects external systems to warehouse documents in PostgreSQL over JDBC. It keeps a registry of
 * external systems with their secret hashes, maps external SKUs to product ids, and turns an
 * inbound document into a task through DocumentService. Every exchange is recorded in
 * external_document, keyed by tenant, system, external id and direction. An accepted inbound
 * document leaves an IN row marked ACCEPTED; notifyCompleted then marks that row COMPLETED and
 * writes an OUT row with the assembled fact as READY, and acknowledge moves the OUT row to
 * ACKNOWLEDGED. All work runs on the caller's Connection and nothing here commits, so transaction
 * boundaries belong to the caller.
 */
package ru.ixlevia.server.integration

import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.value.ExpiryDate
import ru.ixlevia.domain.value.LotCode
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.identity.IdentityService
import ru.ixlevia.server.marking.JdbcMarkingService
import ru.ixlevia.server.marking.MarkingService
import ru.ixlevia.server.catalog.ProductCatalog
import ru.ixlevia.server.warehouse.StockLedger
import ru.ixlevia.server.documents.PlannedLine

/**
 * JDBC-реализация интеграционного сервиса (примитивно-аргументные сигнатуры).
 */
class JdbcIntegrationService(
    private val documents: DocumentService,
    private val catalog: ProductCatalog,
    private val warehouses: StockLedger,
    private val identity: IdentityService,
    private val marking: MarkingService = JdbcMarkingService(),
) : IntegrationService {

    // ── система и ключ ────────────────────────────────────────────────────

    override fun findSystem(c: Connection, code: String): ExternalSystemRef? =
        c.prepareStatement(
            "SELECT id, code, kind, secret_hash FROM external_system WHERE code = ? AND active",
        ).use { ps ->
            ps.setString(1, code)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return null
                ExternalSystemRef(
                    id = rs.getObject("id", UUID::class.java),
                    code = rs.getString("code"),
                    kind = rs.getString("kind"),
                    secretHash = rs.getString("secret_hash"),
                )
            }
        }

    /**
     * Only active systems are listed, ordered by code. listAllSystems below also includes inactive
     * ones and reads their active flag.
     */
    override fun listSystems(c: Connection): List<ExternalSystemCard> =
        c.prepareStatement(
            "SELECT id, code, kind, name FROM external_system WHERE active ORDER BY code",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        ExternalSystemCard(
                            id = rs.getObject("id", UUID::class.java),
                            code = rs.getString("code"),
                            kind = rs.getString("kind"),
                            name = rs.getString("name"),
                        ),
                    )
                }
            }
        }

    /**
     * The row is matched by code alone and the active flag is ignored, so an inactive system can
     * still get a new hash.
     */
    override fun rotateSecret(c: Connection, code: String, secretHash: String): Boolean =
        c.prepareStatement(
            "UPDATE external_system SET secret_hash = ? WHERE code = ?",
        ).use { ps ->
            ps.setString(1, secretHash)
            ps.setString(2, code)
            // The result is true only when exactly one row changed; an unknown code updates
            // nothing and gives false.
            ps.executeUpdate() == 1
        }

    /**
     * Deactivating a system hides it from findSystem and listSystems, but its rows in
     * external_document stay.
     */
    override fun setActive(c: Connection, code: String, active: Boolean): Boolean =
        c.prepareStatement(
            "UPDATE external_system SET active = ? WHERE code = ?",
        ).use { ps ->
            ps.setBoolean(1, active)
            ps.setString(2, code)
            // As in rotateSecret, the result is true only for exactly one updated row.
            ps.executeUpdate() == 1
        }

    override fun listAllSystems(c: Connection): List<ExternalSystemCard> =
        c.prepareStatement(
            "SELECT id, code, kind, name, active FROM external_system ORDER BY code",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    // Unlike listSystems, inactive systems are included here, each card carrying
                    // its active flag.
                    while (rs.next()) add(
                        ExternalSystemCard(
                            id = rs.getObject("id", UUID::class.java),
                            code = rs.getString("code"),
                            kind = rs.getString("kind"),
                            name = rs.getString("name"),
                            active = rs.getBoolean("active"),
                        ),
                    )
                }
            }
        }

    override fun registerSystem(
        admin: Connection,
        tenantId: UUID,
        code: String,
        kind: String,
        name: String,
        secretHash: String,
    ): UUID {
        // This id is used only if the insert below actually creates the row.
        val id = UUID.randomUUID()
        // When (tenant_id, code) already exists, ON CONFLICT DO NOTHING makes executeUpdate return
        // 0 and leaves the stored kind, name and hash untouched.
        admin.prepareStatement(
            """
            INSERT INTO external_system(id, tenant_id, code, kind, name, secret_hash)
            VALUES (?, ?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, code) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, id)
            ps.setObject(2, tenantId)
            ps.setString(3, code)
            ps.setString(4, kind)
            ps.setString(5, name)
            ps.setString(6, secretHash)
            ps.executeUpdate()
        }
        // Повторная регистрация возвращает уже существующий id; секрет при этом не меняется.
        return findId(admin, tenantId, code) ?: id
    }

    /**
     * This is an upsert. Mapping the same external SKU again for the same tenant and system
     * replaces its product_id, while the row keeps the id from its first insert.
     */
    override fun mapSku(c: Connection, tenantId: UUID, systemId: UUID, externalSku: String, productId: UUID) {
        c.prepareStatement(
            """
            INSERT INTO sku_map(id, tenant_id, system_id, external_sku, product_id)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, system_id, external_sku)
            DO UPDATE SET product_id = EXCLUDED.product_id
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, systemId)
            ps.setString(4, externalSku)
            ps.setObject(5, productId)
            ps.executeUpdate()
        }
    }

    // ── входящий документ ────────────────────────────────────────────────

    override fun ingest(c: Connection, tenantId: UUID, systemId: UUID, inbound: InboundDocument): DomainResult<UUID> {
        // Идемпотентность экономит и проверку склада/устройства: повтор без
        // справочников всё равно вернёт тот же документ.
        result(c, systemId, inbound.externalId)?.documentId?.let { return ok(it) }

        // Validation runs before any lookup. An empty document fails first, then the first line
        // whose quantity is not positive. For example, quantities 1000 and 0 report
        // NonPositiveQuantity for the second line's SKU.
        if (inbound.lines.isEmpty()) return err(IntegrationError.NoLines)
        inbound.lines.firstOrNull { it.plannedMilli <= 0 }?.let {
            return err(IntegrationError.NonPositiveQuantity(it.sku, it.plannedMilli))
        }

        // The warehouse is found by code in the in-memory list from StockLedger, not by a SQL
        // filter.
        val warehouse = warehouses.listWarehouses(c).firstOrNull { it.code == inbound.warehouseCode }
            ?: return err(IntegrationError.WarehouseNotFound)
        val device = identity.findDevice(c, inbound.deviceHardwareId)
            ?: return err(IntegrationError.DeviceNotFound)

        // Each return err inside this map leaves ingest entirely. The first bad line decides the
        // error, and no document is created.
        val lines = inbound.lines.map { line ->
            val productId = resolveSku(c, systemId, line.sku)
                ?: return err(IntegrationError.UnknownSku(line.sku))
            // A null or blank cell code means the line has no cell; a non-blank code must exist in
            // the source warehouse.
            val cellId = line.cellCode?.takeIf { it.isNotBlank() }?.let { code ->
                warehouses.findCell(c, warehouse.id, code)?.id
                    ?: return err(IntegrationError.UnknownCell(code))
            }
            // A lot code is validated by LotCode.parse, and only its parsed value is passed on.
            val lot = line.lotCode?.takeIf { it.isNotBlank() }?.let {
                when (val r = LotCode.parse(it)) {
                    is DomainResult.Err -> return err(IntegrationError.InvalidLot(line.sku))
                    is DomainResult.Ok -> r.value.value
                }
            }
            // An expiry date is normalised to the ISO form returned by ExpiryDate.parse.
            val expiry = line.expiryOn?.takeIf { it.isNotBlank() }?.let {
                when (val r = ExpiryDate.parse(it)) {
                    is DomainResult.Err -> return err(IntegrationError.InvalidExpiry(line.sku))
                    is DomainResult.Ok -> r.value.iso
                }
            }
            PlannedLine(productId, line.plannedMilli, cellId, lot, expiry)
        }

        // A destination code that is given must resolve even when the document type does not move
        // stock.
        val dest = inbound.destWarehouseCode?.let { code ->
            warehouses.listWarehouses(c).firstOrNull { it.code == code }
                ?: return err(IntegrationError.DestWarehouseNotFound)
        }
        // Перемещение требует склада назначения.
        if (inbound.type.transfersStock && dest == null) return err(IntegrationError.DestWarehouseNotFound)

        // An Err from createTask is passed through unchanged and no external_document row is
        // written. A later retry with the same external id is therefore validated again, not
        // treated as a repeat.
        return when (val created = documents.createTask(
            c, tenantId, warehouse.id, device.subjectId, lines,
            type = inbound.type, destWarehouseId = dest?.id,
            sourceRef = inbound.sourceRef, reason = inbound.reason,
        )) {
            is DomainResult.Err -> created
            is DomainResult.Ok -> {
                val documentId = created.value
                // This IN/ACCEPTED row is what the idempotency check at the start of ingest finds
                // on the next delivery of the same external id.
                upsertExternal(c, tenantId, systemId, inbound.externalId, documentId, "IN", "ACCEPTED")
                ok(documentId)
            }
        }
    }

    /**
     * When both rows exist, the OUT row is preferred, so after completion a caller sees the fact
     * rather than the bare acceptance. Otherwise the newest row wins.
     */
    override fun result(c: Connection, systemId: UUID, externalId: String): ExternalDocumentView? =
        c.prepareStatement(
            """
            SELECT external_id, document_id, status, direction, payload::text AS payload
              FROM external_document
             WHERE system_id = ? AND external_id = ?
             ORDER BY CASE direction WHEN 'OUT' THEN 0 ELSE 1 END, created_at DESC
             LIMIT 1
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, systemId)
            ps.setString(2, externalId)
            ps.executeQuery().use { rs -> if (rs.next()) readView(rs) else null }
        }

    /**
     * Rows of both directions are returned, newest first, so one external id can appear twice.
     */
    override fun list(c: Connection, systemId: UUID): List<ExternalDocumentView> =
        c.prepareStatement(
            """
            SELECT external_id, document_id, status, direction, payload::text AS payload
              FROM external_document
             WHERE system_id = ?
             ORDER BY created_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, systemId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(readView(rs)) } }
        }

    /**
     * Any external_document row of the system counts, whichever its direction.
     */
    override fun hasInbound(c: Connection, systemId: UUID): Boolean =
        c.prepareStatement("SELECT 1 FROM external_document WHERE system_id = ? LIMIT 1").use { ps ->
            ps.setObject(1, systemId)
            ps.executeQuery().use { it.next() }
        }

    /**
     * Only IN rows with a document are read. If a document had several such rows, the later put
     * overwrites the earlier one.
     */
    override fun externalNumbers(c: Connection): Map<UUID, String> =
        c.prepareStatement(
            """
            SELECT document_id, external_id
              FROM external_document
             WHERE document_id IS NOT NULL AND direction = 'IN'
            """.trimIndent(),
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildMap {
                    while (rs.next()) put(rs.getObject("document_id", UUID::class.java), rs.getString("external_id"))
                }
            }
        }

    // ── исходящие события ─────────────────────────────────────────────────

    override fun notifyCompleted(c: Connection, tenantId: UUID, documentId: UUID) {
        // Документы, не поступившие по интеграции, исходящего события не дают.
        c.prepareStatement(
            """
            UPDATE external_document
               SET status = 'COMPLETED'
             WHERE document_id = ? AND direction = 'IN'
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, documentId)
            // When the document did not come through integration, this update matches nothing and
            // the lookup below returns early.
            ps.executeUpdate()
        }
        // The IN row supplies the system and external id, so the OUT row is filed under the same
        // external id as the inbound document.
        val (systemId, externalId) = c.prepareStatement(
            "SELECT system_id, external_id FROM external_document WHERE document_id = ? AND direction = 'IN'",
        ).use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return
                rs.getObject("system_id", UUID::class.java) to rs.getString("external_id")
            }
        }
        // The conflict key includes direction, so the OUT row sits beside the IN row. Calling this
        // again rebuilds the fact and resets status to READY, even after an acknowledgement.
        upsertExternal(
            c, tenantId, systemId, externalId, documentId,
            direction = "OUT", status = "READY", fact = assembleFact(c, documentId),
        )
    }

    override fun acknowledge(c: Connection, systemId: UUID, externalId: String): ExternalDocumentView? {
        // Only the OUT row is touched. If none exists yet, nothing changes and the view returned
        // below is the IN row.
        c.prepareStatement(
            """
            UPDATE external_document
               SET status = 'ACKNOWLEDGED'
             WHERE system_id = ? AND external_id = ? AND direction = 'OUT'
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, systemId)
            ps.setString(2, externalId)
            ps.executeUpdate()
        }
        // The view is reread after the update, so it shows ACKNOWLEDGED when an OUT row existed.
        // It is null only if the external id is unknown for this system.
        return result(c, systemId, externalId)
    }

    /** Факт исполнения документа: строки, коды маркировки, серии. Всё — по SKU/кодам, без внутренних id. */
    private fun assembleFact(c: Connection, documentId: UUID): OutboundFact {
        // If the document is not found, no cell map is built and every cell code in the fact is
        // null.
        val summary = documents.find(c, documentId)
        val cells = summary?.warehouseId?.let { warehouseId ->
            warehouses.listCells(c, warehouseId).associate { it.id to it.code }
        } ?: emptyMap()
        // A product missing from the catalog is reported by its id string with an empty name, so a
        // line is never dropped.
        val lines = documents.findLines(c, documentId).map { line ->
            val product = catalog.find(c, line.productId)
            FactLine(
                sku = product?.sku ?: line.productId.toString(),
                name = product?.name ?: "",
                plannedMilli = line.planned?.thousandths,
                actualMilli = line.actual.thousandths,
                discrepancyReason = line.discrepancyReason,
                cell = line.cellId?.let { cells[it] },
                lot = line.lotCode,
                expiryOn = line.expiryOn,
            )
        }
        // Marking codes carry their status as the enum name.
        val codes = marking.listByDocument(c, documentId).map {
            FactCode(identification = it.identification, status = it.status.name, gtin = it.gtin)
        }
        // Serials use the same SKU fallback to the product id as the lines.
        val serials = documents.listSerials(c, documentId).map { row ->
            FactSerial(sku = catalog.find(c, row.productId)?.sku ?: row.productId.toString(), serial = row.serial)
        }
        return OutboundFact(lines, codes, serials)
    }

    /**
     * The payload column is cast to text in the queries, so here it arrives as a JSON string for
     * parseOutboundFact.
     */
    private fun readView(rs: ResultSet) = ExternalDocumentView(
        externalId = rs.getString("external_id"),
        documentId = rs.getObject("document_id", UUID::class.java),
        status = rs.getString("status"),
        direction = rs.getString("direction"),
        fact = parseOutboundFact(rs.getString("payload")),
    )

    /**
     * A mapping for this system takes precedence; only an unmapped SKU is looked up directly among
     * the catalog's own SKUs.
     */
    private fun resolveSku(c: Connection, systemId: UUID, sku: String): UUID? {
        c.prepareStatement(
            "SELECT product_id FROM sku_map WHERE system_id = ? AND external_sku = ?",
        ).use { ps ->
            ps.setObject(1, systemId)
            ps.setString(2, sku)
            // The return is non-local and leaves resolveSku with the mapped product while still
            // closing the statement.
            ps.executeQuery().use { rs -> if (rs.next()) return rs.getObject(1, UUID::class.java) }
        }
        // Нет карты — проверяем, не наш ли это артикул.
        return catalog.findBySku(c, sku)?.id
    }

    /**
     * The lookup is scoped by tenant and code, matching the uniqueness that registerSystem's ON
     * CONFLICT relies on.
     */
    private fun findId(c: Connection, tenantId: UUID, code: String): UUID? =
        c.prepareStatement("SELECT id FROM external_system WHERE tenant_id = ? AND code = ?").use { ps ->
            ps.setObject(1, tenantId)
            ps.setString(2, code)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getObject(1, UUID::class.java) else null }
        }

    /**
     * Rows are upserted on (tenant_id, system_id, external_id, direction). A repeat call
     * overwrites document, status and payload, and keeps the row's original id.
     */
    private fun upsertExternal(
        c: Connection,
        tenantId: UUID,
        systemId: UUID,
        externalId: String,
        documentId: UUID,
        direction: String,
        status: String,
        fact: OutboundFact = OutboundFact(),
    ) {
        c.prepareStatement(
            """
            INSERT INTO external_document
                   (id, tenant_id, system_id, external_id, document_id, direction, status, payload)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb)
            ON CONFLICT (tenant_id, system_id, external_id, direction)
            DO UPDATE SET
                document_id = EXCLUDED.document_id,
                status = EXCLUDED.status,
                payload = EXCLUDED.payload
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, systemId)
            ps.setString(4, externalId)
            ps.setObject(5, documentId)
            ps.setString(6, direction)
            ps.setString(7, status)
            // For the IN row the default empty fact is still serialised, so the payload column
            // always receives JSON.
            ps.setString(8, fact.toJson())
            ps.executeUpdate()
        }
    }
}
