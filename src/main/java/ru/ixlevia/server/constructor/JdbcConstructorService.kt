/*
 * Stores per-tenant operation templates in the operation_template table and turns one into a task.
 * save upserts a row keyed by tenant and code. instantiate reads that row's document type and two
 * boolean flags from the JSONB spec, then passes them with the caller's warehouse, device and
 * planned quantities to DocumentService.createTask. list reads templates sorted by code. Every
 * method works on the caller's Connection and neither commits nor closes it, so the caller owns
 * the transaction.
 */
package ru.ixlevia.server.constructor

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.err
import ru.ixlevia.server.documents.DocumentService
import java.sql.Connection
import java.util.UUID

/**
 * JDBC implementation of the constructor: templates from the catalog (operation_template).
 * Instantiation delegates to [DocumentService.createTask].
 */
class JdbcConstructorService(
    private val documents: DocumentService,
) : ConstructorService {

    /**
     * When (tenant_id, code) already exists, the newly generated id is dropped and only name, type
     * and spec change, so the row keeps its first id.
     */
    override fun save(
        c: Connection,
        tenantId: UUID,
        code: String,
        name: String,
        type: DocumentType,
        spec: String,
    ) {
        c.prepareStatement(
            """
            INSERT INTO operation_template(id, tenant_id, code, name, document_type, spec)
            VALUES (?, ?, ?, ?, ?, ?::jsonb)
            ON CONFLICT (tenant_id, code)
            DO UPDATE SET name = EXCLUDED.name, document_type = EXCLUDED.document_type, spec = EXCLUDED.spec
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setString(3, code)
            ps.setString(4, name)
            ps.setString(5, type.name)
            // A blank spec is stored as an empty JSON object so the ::jsonb cast does not fail on
            // empty text; non-blank malformed JSON still makes the statement throw.
            ps.setString(6, spec.ifBlank { "{}" })
            ps.executeUpdate()
        }
    }

    /**
     * A flag missing from spec reads as false through COALESCE; for example, spec {"blind": true}
     * gives blind=true and requireCell=false.
     */
    override fun instantiate(
        c: Connection,
        tenantId: UUID,
        code: String,
        warehouseId: UUID,
        deviceId: UUID,
        planned: Map<UUID, Long>,
    ): DomainResult<UUID> {
        // Template flags are read from spec and passed on to the task.
        val (type, blind, requireCell) = c.prepareStatement(
            """
            SELECT document_type,
                   COALESCE((spec->>'blind')::boolean, false) AS blind,
                   COALESCE((spec->>'requireCell')::boolean, false) AS require_cell
              FROM operation_template WHERE tenant_id = ? AND code = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, tenantId)
            ps.setString(2, code)
            // An unknown code and a stored type that DocumentType.parse rejects both return
            // EmptyValue("template"); the early return still closes the result set and statement
            // through use.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return err(DomainError.EmptyValue("template"))
                val type = DocumentType.parse(rs.getString(1))
                    ?: return err(DomainError.EmptyValue("template"))
                Triple(type, rs.getBoolean("blind"), rs.getBoolean("require_cell"))
            }
        }
        // Whatever result createTask returns, success or error, is passed back unchanged.
        return documents.createTask(
            c, tenantId, warehouseId, deviceId, planned,
            type = type,
            blind = blind, requireCell = requireCell,
        )
    }

    /**
     * The query has no tenant filter, so it returns templates of every tenant.
     */
    override fun list(c: Connection): List<OperationTemplateView> =
        c.prepareStatement(
            "SELECT code, name, document_type, spec::text FROM operation_template ORDER BY code",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // A row whose stored type no longer parses is skipped instead of failing
                        // the whole list.
                        val type = DocumentType.parse(rs.getString("document_type")) ?: continue
                        // A null spec comes back as an empty string, not as the view's "{}"
                        // default.
                        add(
                            OperationTemplateView(
                                code = rs.getString("code"),
                                name = rs.getString("name"),
                                documentType = type,
                                spec = rs.getString(4) ?: "",
                            ),
                        )
                    }
                }
            }
        }
}
