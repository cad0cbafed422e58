package ru.ixlevia.server.constructor

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.document.DocumentType
import java.sql.Connection
import java.util.UUID

/**
 * Constructor of operations: templates that generate tasks.
 */
interface ConstructorService {
    /** Creates or updates an operation template by code. */
    fun save(
        c: Connection,
        tenantId: UUID,
        code: String,
        name: String,
        type: DocumentType,
        spec: String,
    )

    /** Instantiates a task from a template by its code. */
    fun instantiate(
        c: Connection,
        tenantId: UUID,
        code: String,
        warehouseId: UUID,
        deviceId: UUID,
        planned: Map<UUID, Long>,
    ): DomainResult<UUID>

    /** Lists all operation templates. */
    fun list(c: Connection): List<OperationTemplateView>
}
