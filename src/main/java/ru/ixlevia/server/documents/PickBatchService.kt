package ru.ixlevia.server.documents

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.picking.PickBatch
import ru.ixlevia.domain.picking.PickPlacement
import ru.ixlevia.domain.picking.PickShortage

/**
 * Партии сборки — связка нескольких расходных документов в одну сборочную
 * партию.
 *
 * Все методы принимают [Connection] от вызывающей стороны.
 */
interface PickBatchService {

    /**
     * Открыть сборочную партию по набору документов одного склада.
     */
    fun open(
        c: Connection,
        tenantId: UUID,
        code: String,
        warehouseId: UUID,
        documentIds: List<UUID>,
        assignedTo: UUID? = null,
    ): DomainResult<PickBatch>

    /**
     * Looks a batch up by its code alone. Unlike open, it is given no tenant or warehouse, so the
     * code is the only key this lookup receives.
     */
    fun load(c: Connection, code: String): DomainResult<PickBatch>

    /** Ячейки, в которых идёт сборка; порядок обхода задаёт [walkOrderOf]. */
    fun route(c: Connection, code: String, walkOrderOf: (String) -> String): DomainResult<List<String>>

    /**
     * Зафиксировать отбор количества товара по партии.
     */
    fun recordPick(c: Connection, code: String, productId: UUID, quantityMilli: Long): DomainResult<List<PickPlacement>>

    /** Недостачи по партии. */
    fun shortages(c: Connection, code: String): DomainResult<List<PickShortage>>

    /** Склад сборочной партии или null. */
    fun warehouseOf(c: Connection, code: String): UUID?
}
