package ru.ixlevia.server.marking

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.marking.MarkingKind

/**
 * Применение операций маркировки (CIS) к документам.
 */
interface MarkingService {
    /**
     * @param raw код маркировки.
     * @param documentId документ, к которому относится операция; может отсутствовать.
     * @param clientOperationId ключ идемпотентности операции от клиента.
     * @param parentIdentification идентификатор родительского CIS, если есть.
     * @return результат (`DomainResult.Ok`) или бизнес-отказ (`DomainResult.Err`).
     */
    fun apply(
        c: Connection,
        tenantId: UUID,
        documentId: UUID?,
        raw: String,
        kind: MarkingKind,
        clientOperationId: UUID,
        parentIdentification: String? = null,
    ): DomainResult<CisView>

    /** Повторная отправка отложенных событий. Возвращает число обработанных записей. */
    fun retryPending(c: Connection): Int

    /**
     * Returns null when no CIS matches the given identification.
     */
    fun find(c: Connection, identification: String): CisView?

    fun list(c: Connection): List<CisView>

    /**
     * Takes a non-null documentId, so it cannot select CIS applied without a document.
     */
    fun listByDocument(c: Connection, documentId: UUID): List<CisView>
}
