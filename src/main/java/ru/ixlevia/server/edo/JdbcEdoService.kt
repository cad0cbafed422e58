/*
 * Records ЭДО signing state in the edo_document table through a JDBC connection the caller
 * supplies and never closes or commits here. prepare first looks up a row by document and kind and
 * inserts a READY_TO_SIGN row only when none exists. markSigned moves rows straight to SIGNED, and
 * list reads every row back, newest first.
 */
package ru.ixlevia.server.edo

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

class JdbcEdoService : EdoService {

    override fun prepare(
        c: Connection, tenantId: UUID, documentId: UUID, kind: String, title: String,
    ): DomainResult<EdoDocumentView> {
        // Идемпотентно: если уже подготовлена — вернуть текущий статус.
        existing(c, documentId, kind)?.let { return ok(it) }
        c.prepareStatement(
            """
            INSERT INTO edo_document(id, tenant_id, document_id, kind, status, title)
            VALUES (?, ?, ?, ?, 'READY_TO_SIGN', ?)
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID()); ps.setObject(2, tenantId)
            ps.setObject(3, documentId); ps.setString(4, kind); ps.setString(5, title)
            ps.executeUpdate()
        }
        // The view is built from the arguments, not re-read; title is stored but not returned.
        return ok(EdoDocumentView(documentId, kind, "READY_TO_SIGN"))
    }

    override fun markSigned(c: Connection, documentId: UUID): DomainResult<EdoDocumentView> {
        // Matches on document_id alone with no status check, so all kinds of that document become
        // SIGNED and the reported kind is taken from whichever row comes back first; zero rows
        // yields NotPrepared.
        val kind = c.prepareStatement("UPDATE edo_document SET status = 'SIGNED' WHERE document_id = ? RETURNING kind")
            .use { ps -> ps.setObject(1, documentId); ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null } }
            ?: return err(EdoError.NotPrepared(documentId))
        return ok(EdoDocumentView(documentId, kind, "SIGNED"))
    }

    override fun list(c: Connection): List<EdoDocumentView> {
        c.prepareStatement(
            """
            SELECT document_id, kind, status
              FROM edo_document
             ORDER BY created_at DESC
            """.trimIndent()
        ).use { ps ->
            ps.executeQuery().use { rs ->
                return buildList {
                    while (rs.next()) add(
                        EdoDocumentView(
                            rs.getObject(1, UUID::class.java),
                            rs.getString(2), rs.getString(3),
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns the stored status, so calling prepare on an already SIGNED document reports SIGNED
     * instead of resetting it.
     */
    private fun existing(c: Connection, documentId: UUID, kind: String): EdoDocumentView? =
        c.prepareStatement("SELECT status FROM edo_document WHERE document_id = ? AND kind = ?")
            .use { ps ->
                ps.setObject(1, documentId); ps.setString(2, kind)
                ps.executeQuery().use { rs ->
                    if (rs.next()) EdoDocumentView(documentId, kind, rs.getString(1)) else null
                }
            }
}
