/*
 * Keeps a local journal of VSD rows in the vsd table through the caller's JDBC connection, and
 * reports utilization to a MercuryGateway, which is the sandbox gateway unless one is passed in.
 * register inserts a FORMED row, listOutstanding reads rows not yet UTILIZED, and utilize marks a
 * row UTILIZED and then calls the gateway. register and utilize both look rows up through find.
 */
package ru.ixlevia.server.mercury

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import java.sql.Connection
import java.util.UUID

class JdbcMercuryService(
    private val gateway: MercuryGateway = SandboxMercuryGateway()
) : MercuryService {

    override fun register(
        c: Connection, tenantId: UUID, vsdUuid: String, documentId: UUID?
    ): DomainResult<VsdView> {
        val uuid = vsdUuid.trim()
        // The uuid is trimmed before checking, so "  " counts as empty and " abc " is stored as
        // "abc".
        if (uuid.isEmpty()) return err(DomainError.EmptyValue("vsd"))
        // The duplicate check matches on vsd_uuid alone, whatever the tenant.
        if (find(c, uuid) != null) return err(MercuryError.DuplicateVsd(uuid))

        c.prepareStatement(
            "INSERT INTO vsd(id, tenant_id, vsd_uuid, status, document_id) VALUES (?, ?, ?, 'FORMED', ?)"
        ).use {
            // Each row gets a fresh random key, while lookups use vsd_uuid.
            it.setObject(1, UUID.randomUUID())
            it.setObject(2, tenantId)
            it.setString(3, uuid)
            it.setObject(4, documentId)
            it.executeUpdate()
        }
        return ok(VsdView(uuid, "FORMED", documentId))
    }

    /**
     * Rows are ordered by created_at, so the oldest pending VSDs come first. An empty table gives
     * an empty list.
     */
    override fun listOutstanding(c: Connection): List<VsdView> =
        c.prepareStatement(
            "SELECT vsd_uuid, status, document_id\n" +
                    "  FROM vsd\n" +
                    " WHERE status <> 'UTILIZED'\n" +
                    " ORDER BY created_at"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                val result = mutableListOf<VsdView>()
                while (rs.next()) {
                    result += VsdView(
                        vsdUuid = rs.getString("vsd_uuid"),
                        status = rs.getString("status"),
                        documentId = rs.getObject("document_id", UUID::class.java)
                    )
                }
                result
            }
        }

    override fun utilize(c: Connection, vsdUuid: String): DomainResult<VsdView> {
        val uuid = vsdUuid.trim()
        val vsd = find(c, uuid) ?: return err(MercuryError.UnknownVsd(uuid))
        // A repeated call returns the stored row and touches neither the table nor the gateway.
        if (vsd.status == "UTILIZED") return ok(vsd) // идемпотентность

        // Сначала фиксируем локально,
        // затем отчитываемся во внешнюю систему.
        c.prepareStatement("UPDATE vsd SET status = 'UTILIZED' WHERE vsd_uuid = ?").use {
            it.setString(1, uuid)
            it.executeUpdate()
        }
        // The UPDATE has already run on the connection, so if the gateway throws, the exception
        // reaches the caller after the row has changed. Whether that change stays depends on the
        // caller's transaction.
        gateway.utilize(uuid)
        return ok(VsdView(uuid, "UTILIZED", vsd.documentId))
    }

    private fun find(c: Connection, vsdUuid: String): VsdView? =
        c.prepareStatement("SELECT vsd_uuid, status, document_id FROM vsd WHERE vsd_uuid = ?").use {
            it.setString(1, vsdUuid)
            it.executeQuery().use { rs ->
                if (!rs.next()) return null
                // Columns are read by position, in the SELECT's order: uuid, status, document_id.
                VsdView(rs.getString(1), rs.getString(2), rs.getObject(3, UUID::class.java))
            }
        }
}
