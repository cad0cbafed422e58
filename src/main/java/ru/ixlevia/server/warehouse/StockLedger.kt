package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.document.DocumentType

/** Складской учёт: документы движения, остатки, размещение. Все операции связаны с арендатором. */
interface StockLedger {

    /** Проведение выполненного документа: движение по строкам применяется к остаткам склада
     * (для перемещения — со складом назначения `destWarehouseId`). */
    fun applyCompletedDocument(c: Connection, tenantId: UUID, type: DocumentType, warehouseId: UUID, lines: List<StockMovement>, destWarehouseId: UUID? = null, documentId: UUID? = null): DomainResult<Unit>

    /** Lines in transit to the destination warehouse. */
    fun listInTransit(c: Connection, toWarehouseId: UUID): List<TransitLine>

    /** Transfer acceptance: accepted quantity per product for the transfer document. */
    fun acceptTransfer(c: Connection, tenantId: UUID, documentId: UUID, accepted: Map<UUID, Long>): DomainResult<TransitAcceptance>

    /** Warehouses (master data) of tenant from context — lightweight refs for document forms. */
    fun listWarehouses(c: Connection): List<WarehouseRef>

    /** Остатки по складу тенанта из контекста. */
    fun listStock(c: Connection, warehouseId: UUID): List<StockView>

    /** Ячейки размещения склада тенанта из контекста. */
    fun listCells(c: Connection, warehouseId: UUID): List<CellRef>

    /** Ячейка размещения по коду (тенант из контекста) — для сканерной привязки шагов. */
    fun findCell(c: Connection, warehouseId: UUID, code: String): CellRef?

    /** Подсказка отбора: откуда списывать товар. */
    fun suggestPick(c: Connection, warehouseId: UUID, productId: UUID): PickHint?

    /** План отгрузки до требуемого кол-ва: список ячеек отбора и объёмов. */
    fun planPick(c: Connection, warehouseId: UUID, productId: UUID, requiredMilli: Long): List<PickAllocation>

    /** Рекомендация хранения при приёмке (цель в ячейку). */
    fun suggestPlace(c: Connection, warehouseId: UUID, productId: UUID): PickHint?
}
