/*
 * Keeps one fiscal receipt row per document in fiscal_receipt and calls the cash-register driver
 * only for a row it has just reserved. issue first looks for an existing row. If there is none, it
 * inserts one and ignores (tenant_id, document_id) conflicts. Only the call whose insert added a
 * row calls the driver and writes the returned sign. list reads the stored rows, newest first.
 */
package ru.ixlevia.server.fiscal

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.ok

class JdbcFiscalService(private val kkt: KktDriver = SandboxKktDriver()) : FiscalService {

    private fun existing(c: Connection, documentId: UUID): FiscalReceiptView? =
        c.prepareStatement("SELECT status, fiscal_sign FROM fiscal_receipt WHERE document_id = ?").use { ps ->
            ps.setObject(1, documentId)
            ps.executeQuery().use { if (it.next()) FiscalReceiptView(documentId, it.getString(1), it.getString(2)) else null }
        }

    override fun issue(c: Connection, tenantId: UUID, documentId: UUID, payload: String): DomainResult<FiscalReceiptView> {
        existing(c, documentId)?.let { return ok(it) }   // идемпотентность: чек один на документ

        // Строка чека — до кассы: второй выпуск по документу ждёт её и отдаёт готовый чек,
        // а строка, которую нельзя записать, не оставляет пробитого чека.
        val reserved = c.prepareStatement(
            """
            INSERT INTO fiscal_receipt(id, tenant_id, document_id, status, fiscal_sign, payload)
            VALUES (?, ?, ?, 'FISCALIZED', NULL, ?::jsonb)
            ON CONFLICT (tenant_id, document_id) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, documentId)
            ps.setString(4, payload.ifBlank { "{}" })
            ps.executeUpdate()
        }
        // Zero inserted rows means another issue call already reserved this document, so the
        // stored row is returned and the driver is not called again.
        if (reserved == 0) return ok(existing(c, documentId)!!)

        // Until the update below runs, the reserved row reads as FISCALIZED with a null fiscal
        // sign, and an exception from the driver leaves it that way.
        val fiscalSign = kkt.fiscalize(documentId, payload)

        c.prepareStatement("UPDATE fiscal_receipt SET fiscal_sign = ? WHERE document_id = ?").use { ps ->
            ps.setString(1, fiscalSign)
            ps.setObject(2, documentId)
            ps.executeUpdate()
        }
        return ok(FiscalReceiptView(documentId, "FISCALIZED", fiscalSign))
    }

    /**
     * Returns rows of all tenants, newest created_at first, and an empty table gives an empty
     * list.
     */
    override fun list(c: Connection): List<FiscalReceiptView> =
        c.prepareStatement(
            """
            SELECT document_id, status, fiscal_sign
              FROM fiscal_receipt
             ORDER BY created_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(FiscalReceiptView(rs.getObject(1, UUID::class.java), rs.getString(2), rs.getString(3)))
                }
            }
        }
}
