package ru.ixlevia.server.warehouse

import java.util.UUID

import ru.ixlevia.domain.DomainError

/** Складские домен-ошибки. */
sealed interface WarehouseError : DomainError {
    /**
     * Both quantities are in the same milli units, so requested and available compare directly.
     * The error carries both so the shortfall can be reported.
     */
    data class InsufficientStock(val productId: UUID, val requestedMilli: Long, val availableMilli: Long) : WarehouseError
    /** Перемещение между складами требует документа. */
    data object TransferDocumentRequired : WarehouseError
    /** По документу [documentId] нет подходящей in-transit строки. */
    data class NothingInTransit(val documentId: String) : WarehouseError
    /**
     * Carries the rejected type string as received, so the caller can report which value was not
     * recognised.
     */
    data class UnknownDocumentType(val type: String) : WarehouseError
    /** Внутреннее перемещение требует destWarehouseId. */
    data object DestWarehouseRequired : WarehouseError
    /** Ячейка не найдена по коду. */
    data class UnknownCell(val code: String) : WarehouseError
}
