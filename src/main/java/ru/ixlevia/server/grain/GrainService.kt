/*
 * Grain lot operations that run on a connection the caller supplies; registering a lot is scoped
 * by tenant and returns a validated result, while listing returns plain views.
 */
package ru.ixlevia.server.grain

import ru.ixlevia.domain.DomainResult
import java.sql.Connection
import java.util.UUID

interface GrainService {
    /** Создать или обновить партию по номеру. */
    fun register(
        c: Connection,
        tenantId: UUID,
        lotNumber: String,
        crop: String,
        massMilli: Long,
        sdiz: String?,
        documentId: UUID?,
    ): DomainResult<GrainLotView>

    fun list(c: Connection): List<GrainLotView>
}
