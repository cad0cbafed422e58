/*
 * Serves device sync over HTTP, with both endpoints limited to callers holding the DEVICE role.
 * The outbox endpoint decodes a JSON list of operations, passes it to the sync service under the
 * caller's tenant and subject, and returns the per-operation results as a JSON string. The changes
 * endpoint builds one snapshot inside a tenant scope: documents assigned to the caller with their
 * lines and cell/lot hints, products changed since the cursor, and the cells of every warehouse
 * that has an assigned document. The snapshot also carries a new cursor that the device sends back
 * on its next request.
 */
package ru.ixlevia.server.app.api

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

import ru.ixlevia.protocol.SyncOperation
import ru.ixlevia.protocol.SyncResult
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.catalog.ProductCatalog
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.sync.SyncService
import ru.ixlevia.server.warehouse.StockLedger

/** Sync endpoints for devices: outbox flush and the changes feed. */
@RestController
@RequestMapping("/v1/sync")
class SyncController(
    private val scope: TenantScope,
    private val sync: SyncService,
    private val documents: DocumentService,
    private val catalog: ProductCatalog,
    private val stock: StockLedger,
    private val integrations: IntegrationService? = null,
    private val json: Json = Json,
) {
    /** Receive a device outbox and report per-operation results. */
    @PostMapping("/outbox", consumes = ["application/json"])
    @PreAuthorize("hasRole('DEVICE')")
    fun outbox(@RequestBody body: String): String {
        // Tenant and subject are taken from the authenticated principal, never from the request
        // body.
        val principal = scope.current()
        // A malformed body makes decoding throw, so sync.receive is never reached.
        val operations = json.decodeFromString(ListSerializer(SyncOperation.serializer()), body)
        val results = sync.receive(principal.tenantId, principal.subjectId, operations)
        // The body is encoded by hand with the same Json instance, so the response is a raw JSON
        // string rather than a Spring-serialized object.
        return json.encodeToString(ListSerializer(SyncResult.serializer()), results)
    }

    /**
     * GET /v1/sync/changes — ОДИН снепшот для фронтового кэша: назначенные документы + их строки с
     * подсказками ячейки/партии, номенклатура, штрихкоды тары, ячейки склада — всё с
     * единым курсором.
     */
    @GetMapping("/changes")
    @PreAuthorize("hasRole('DEVICE')")
    fun changes(@RequestParam(required = false) since: String?): ChangeSet = scope.inTenant { c, principal ->
        val sinceAt = parseCursor(since)
        // Внешние номера (источник) — одним запросом на тенант.
        val extNumbers = integrations?.externalNumbers(c) ?: emptyMap()

        // Документы, назначенные текущему исполнителю.
        val assigned = documents.findAssigned(c, principal.subjectId).map { doc ->
            val cellCodes = stock.listCells(c, doc.warehouseId).associate { it.id to it.code }
            // Every call returns all assigned documents, whatever the cursor says; only products
            // are filtered by it.
            AssignedDocument(
                id = doc.id.toString(),
                number = extNumbers[doc.id],
                type = doc.type.name,
                status = doc.status.name,
                version = doc.version,
                warehouseId = doc.warehouseId.toString(),
                blind = doc.blind,
                requireCell = doc.requireCell,
                pickBatchCode = doc.pickBatchCode,
                cartSlot = doc.cartSlot,
                lines = documents.findLines(c, doc.id).map { line ->
                    // Отгрузочные строки получают подсказку отбора,
                    // приёмочные — подсказку размещения.
                    val hint = when {
                        // The branches are checked in order, so a type flagged as both decreasing
                        // and increasing stock gets a pick hint; a type with neither flag gets no
                        // hint.
                        doc.type.decreasesStock -> stock.suggestPick(c, doc.warehouseId, line.productId)
                        doc.type.increasesStock -> stock.suggestPlace(c, doc.warehouseId, line.productId)
                        else -> null
                    }
                    // This is null when the line has no cell or its cell id is not among the
                    // warehouse's listed cells.
                    val cell = line.cellId?.let { cellCodes[it] }
                    // The line's own values win over the hint: with a cell coded A-01 and a hint
                    // of B-02, suggestedCell is A-01, and with no cell it is B-02.
                    AssignedLine(
                        productId = line.productId.toString(),
                        plannedMilli = line.planned?.thousandths,
                        actualMilli = line.actual.thousandths,
                        lotCode = line.lotCode,
                        expiryOn = line.expiryOn,
                        suggestedCell = cell ?: hint?.cellCode,
                        suggestedLot = line.lotCode ?: hint?.lotCode,
                        suggestedExpiry = line.expiryOn ?: hint?.expiryOn,
                        cell = cell,
                    )
                },
            )
        }

        val products = catalog.listChangedSince(c, sinceAt).map { product ->
            ProductResponse(
                id = product.id.toString(),
                sku = product.sku,
                name = product.name,
                barcodes = product.barcodes,
                tracksBatch = product.tracksBatch,
                tracksSerial = product.tracksSerial,
                packs = product.packs.map { PackBarcodeResponse(it.code, it.packQtyMilli) },
                kind = product.kind.name,
                pricePerKgKopecks = product.pricePerKgKopecks,
            )
        }

        // Ячейки — по всем складам, где есть задания: код ячейки, порядок обхода и соседи.
        val warehouseIds = assigned.map { it.warehouseId }.distinct()
        // Warehouse ids come back as strings from AssignedDocument and are parsed again; they were
        // produced by UUID.toString, so the round trip holds.
        val cells = warehouseIds.flatMap { wid ->
            val warehouseId = UUID.fromString(wid)
            stock.listCells(c, warehouseId).map { cell ->
                SyncCell(
                    warehouseId = wid,
                    code = cell.code,
                    walkOrder = cell.walkOrder,
                    neighborPrev = cell.neighborPrev,
                    neighborNext = cell.neighborNext,
                )
            }
        }

        // The cursor is the latest of the incoming cursor and the two change timestamps. For
        // example, a since of T1, a catalog change at T2 later than T1 and no document change give
        // T2. When all three are null, the current time is used.
        val watermark = listOfNotNull(sinceAt, catalog.latestChange(c), documents.latestChange(c))
            .maxOrNull() ?: Instant.now()
        ChangeSet(cursor = watermark.toString(), documents = assigned, products = products, cells = cells)
    }

    /** Курсор приходит строкой ISO-8601 либо эпохой в мс. */
    private fun parseCursor(raw: String?): Instant? {
        // A cursor that is neither ISO-8601 nor a whole number also yields null, which is handled
        // the same as having no cursor.
        if (raw.isNullOrBlank()) return null
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: raw.toLongOrNull()?.let { Instant.ofEpochMilli(it) }
    }
}
