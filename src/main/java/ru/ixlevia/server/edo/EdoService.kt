package ru.ixlevia.server.edo

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult

/** Domain-границы ЭДО. */
interface EdoService {
    /** Подготовить документ к подписанию. Статус READY_TO_SIGN. */
    fun prepare(c: Connection, tenantId: UUID, documentId: UUID, kind: String, title: String): DomainResult<EdoDocumentView>
    /** Отметить документ подписанным. Статус SIGNED. */
    fun markSigned(c: Connection, documentId: UUID): DomainResult<EdoDocumentView>
    /**
     * Returns a plain list rather than a DomainResult, and runs on the caller's connection like
     * the other methods.
     */
    fun list(c: Connection): List<EdoDocumentView>
}
