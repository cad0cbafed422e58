/*
 * Lists the integration gateway's failure cases as DomainError values; being sealed, they can be
 * matched exhaustively with when. Data cases carry the offending SKU, cell code or quantity; the
 * objects carry nothing.
 */
package ru.ixlevia.server.integration

import ru.ixlevia.domain.DomainError

/** Ошибки шлюза интеграции. */
sealed interface IntegrationError : DomainError {
    data object SystemNotFound : IntegrationError
    data object WarehouseNotFound : IntegrationError
    data object DeviceNotFound : IntegrationError
    data class UnknownSku(val sku: String) : IntegrationError
    data object DestWarehouseNotFound : IntegrationError
    data object NoLines : IntegrationError
    data class NonPositiveQuantity(val sku: String, val plannedMilli: Long) : IntegrationError
    data class UnknownCell(val code: String) : IntegrationError
    data class InvalidLot(val sku: String) : IntegrationError
    data class InvalidExpiry(val sku: String) : IntegrationError
}
