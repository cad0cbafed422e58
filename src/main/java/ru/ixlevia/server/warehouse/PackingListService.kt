package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.packaging.PackedUnit
import ru.ixlevia.domain.packaging.PackingDiscrepancy
import ru.ixlevia.domain.packaging.PackingList

/**
 * The service receives the caller's Connection instead of opening its own. Writes and seal are
 * scoped by tenantId, while current and verify look a package up by its code alone.
 */
interface PackingListService {

    /** Положить вложение в упаковку. */
    fun recordUnitContent(c: Connection, tenantId: UUID, code: String, content: PackedUnit): DomainResult<Unit>

    /** Положить товар {productId, кол-во, лот, срок, серия} в упаковку. */
    fun addUnitContent(c: Connection, tenantId: UUID, code: String, productId: String, quantityMilli: Long, lot: String? = null, expiryIso: String? = null, serial: String? = null, level: String? = null): DomainResult<Unit>

    /** Закрыть короб: посчитать и сохранить упаковочный лист (опционально с привязкой к документу и автором). */
    fun seal(c: Connection, tenantId: UUID, packageCode: String, documentId: UUID? = null, createdBy: UUID? = null): DomainResult<PackingList>

    /** Упаковочный лист короба, если уже закрыт (иначе null). */
    fun current(c: Connection, packageCode: String): PackingList?

    /** Сверка перед отгрузкой: что должно быть vs что реально отсканировано в коробе. */
    fun verify(c: Connection, packageCode: String, scannedCodes: Set<String>): DomainResult<PackingDiscrepancy>
}
