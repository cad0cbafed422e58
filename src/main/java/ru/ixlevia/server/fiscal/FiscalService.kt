package ru.ixlevia.server.fiscal

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult

interface FiscalService {
    /**
     * Фискализировать документ через [KktDriver].
     * Идемпотентно по documentId. [payload] — JSON чека.
     */
    fun issue(c: Connection, tenantId: UUID, documentId: UUID, payload: String): DomainResult<FiscalReceiptView>

    /**
     * Unlike issue, this takes no tenantId, so the signature allows no tenant filter.
     */
    fun list(c: Connection): List<FiscalReceiptView>
}
