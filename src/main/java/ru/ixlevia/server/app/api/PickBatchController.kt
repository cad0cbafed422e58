/*
 * Exposes pick batches over HTTP: opening one, reading it back and recording picks, with each
 * request run inside TenantScope.inTenant, which supplies the Connection and principal used by
 * PickBatchService and StockLedger. Service results come back as DomainResult: an Err becomes a
 * 400 or 404 ResponseStatusException, and an Ok is mapped to response types. Opening and loading
 * both end in describe, which builds the batch view and ranks products by the warehouse's cell
 * walk order.
 */
package ru.ixlevia.server.app.api

import java.sql.Connection
import java.util.UUID

import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.picking.BatchPicking
import ru.ixlevia.domain.picking.PickBatch
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.documents.PickBatchService
import ru.ixlevia.server.warehouse.StockLedger

/**
 * Корзинный набор: узкий контроллер поверх [PickBatchService];
 * каждый запрос выполняется в области фирмы через [TenantScope].
 */
@RestController
@RequestMapping("/v1/pick-batches")
class PickBatchController(
    private val scope: TenantScope,
    private val batches: PickBatchService,
    private val stock: StockLedger,
) {

    /**
     * A blank or absent assignedTo is passed as null. On success the opened value is discarded,
     * and describe reloads the batch by its code, so the reply reflects stored state.
     */
    @PostMapping
    @PreAuthorize("hasRole('USER')")
    fun open(@RequestBody request: OpenBatchRequest): PickBatchResponse = scope.inTenant { c, principal ->
        when (val outcome = batches.open(
            c, principal.tenantId, request.code, UUID.fromString(request.warehouseId),
            request.documentIds.map(UUID::fromString), request.assignedTo?.takeIf { it.isNotBlank() }?.let(UUID::fromString)
        )) {
            is DomainResult.Err -> throw badRequest(outcome.error)
            is DomainResult.Ok -> describe(c, request.code, UUID.fromString(request.warehouseId))
        }
    }

    /**
     * The loaded batch is handed to describe so it is not fetched twice. The warehouse comes from
     * a separate warehouseOf lookup, and a null there leaves the route without walk orders.
     */
    @GetMapping("/{code}")
    @PreAuthorize("hasRole('USER')")
    fun load(@PathVariable code: String): PickBatchResponse = scope.inTenant { c, _ ->
        when (val loaded = batches.load(c, code)) {
            is DomainResult.Err -> throw notFound(loaded.error)
            is DomainResult.Ok -> describe(c, code, batches.warehouseOf(c, code), loaded.value)
        }
    }

    /**
     * quantityMilli is forwarded unchanged, and each placement the service reports becomes one
     * response entry.
     */
    @PostMapping("/{code}/picks")
    @PreAuthorize("hasRole('USER')")
    fun record(@PathVariable code: String, @RequestBody request: RecordPickRequest): List<PlacementResponse> =
        scope.inTenant { c, _ ->
            when (val outcome = batches.recordPick(c, code, UUID.fromString(request.productId), request.quantityMilli)) {
                is DomainResult.Err -> throw badRequest(outcome.error)
                is DomainResult.Ok -> outcome.value.map {
                    PlacementResponse(it.slotCode, it.orderId, it.quantityMilli, it.remainingMilli)
                }
            }
        }

    /** Описание пакета: слоты, прогресс, маршрут по складу и недостачи. */
    private fun describe(c: Connection, code: String, warehouseId: UUID?, loaded: PickBatch? = null): PickBatchResponse {
        // The batch is fetched only when the caller supplied none, and a failed fetch here is
        // reported as 404.
        val batch = loaded ?: when (val r = batches.load(c, code)) {
            is DomainResult.Err -> throw notFound(r.error)
            is DomainResult.Ok -> r.value
        }
        // With no warehouse, every walk-order lookup misses and yields null.
        val walkOrder = warehouseId?.let { walkOrderByProduct(c, it) } ?: emptyMap()
        return PickBatchResponse(
            code = batch.batchId,
            slots = batch.slots.map { CartSlotResponse(it.slotCode, it.orderId) },
            progressPercent = BatchPicking.progressPercent(batch),
            route = BatchPicking.route(batch) { walkOrder[it] },
            shortages = BatchPicking.shortages(batch).map { ShortageResponse(it.orderId, it.productId, it.shortMilli) },
        )
    }

    /** Ключ маршрута по товару = минимальный порядок обхода ячеек, где он лежит,
     *  дополненный нулями слева, чтобы сортировка строк совпала с числовым порядком. */
    private fun walkOrderByProduct(
        c: Connection, warehouseId: UUID,
    ): Map<String, String> {
        // Maps each cell id to its walk order, which is used below to rank stock rows.
        val cellOrder = stock.listCells(c, warehouseId).associate { it.id to it.walkOrder }
        // Per product, the smallest order wins. Cells at 12 and 7 give 000000007, which as a
        // string still sorts before 000000012, whereas an unpadded 7 would sort after 12.
        return stock.listStock(c, warehouseId)
            .mapNotNull { row ->
                val cellId = row.cellId ?: return@mapNotNull null
                // Rows without a cell are dropped, and a cell missing from the list counts as
                // order 0.
                row.productId.toString() to (cellOrder[cellId] ?: 0)
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, orders) -> orders.min().toString().padStart(9, '0') }
    }

    /**
     * The error's toString becomes the response reason, and the same holds for notFound.
     */
    private fun badRequest(error: Any): ResponseStatusException =
        ResponseStatusException(HttpStatus.BAD_REQUEST, error.toString())

    private fun notFound(error: Any): ResponseStatusException =
        ResponseStatusException(HttpStatus.NOT_FOUND, error.toString())
}
