package ru.ixlevia.server.mercury

import ru.ixlevia.domain.DomainResult
import java.sql.Connection
import java.util.UUID

/**
 * Учёт ВСД (ветеринарно-сопроводительных документов) на подконтрольный груз.
 *
 * «Висяки» — ВСД выдан, но не погашен; журнал умеет их искать
 * (listOutstanding) и закрывать (utilize).
 *
 * Все методы принимают Connection и участвуют в транзакции вызывающего.
 */
interface MercuryService {
    /**
     * documentId may be null, so a VSD can be registered without a linked document.
     */
    fun register(c: Connection, tenantId: UUID, vsdUuid: String, documentId: UUID?): DomainResult<VsdView>
    fun listOutstanding(c: Connection): List<VsdView>
    fun utilize(c: Connection, vsdUuid: String): DomainResult<VsdView>
}
