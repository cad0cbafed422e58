/*
 * Implements the endpoint registry over plain JDBC on the external_endpoint and endpoint_migration
 * tables. It works on a Connection passed in by the caller and closes only its own statements and
 * result sets, so the caller keeps the transaction. The read queries return a has_secret flag
 * computed in SQL, and the shared mapper turns each row into an OutboundEndpoint, so sealed bytes
 * come out of the table only through sealedSecret. save upserts on the (tenant_id, code) pair, and
 * the two migration methods manage a per-tenant marker table.
 */
package ru.ixlevia.server.integration

import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

/** JDBC-версия [OutboundEndpoints]. */
class JdbcOutboundEndpoints : OutboundEndpoints {

    /**
     * Rows come sorted by code in SQL. The secret column reaches the caller only as the boolean
     * has_secret.
     */
    override fun list(c: Connection): List<OutboundEndpoint> =
        c.prepareStatement(
            """
            SELECT id, code, kind, name, base_url, secret_sealed IS NOT NULL AS has_secret, active
            FROM external_endpoint
            ORDER BY code
            """.trimIndent(),
        )
            .use { ps ->
                ps.executeQuery().use { rs ->
                    buildList {
                        // Each row is mapped while the cursor sits on it, so the mapping has to
                        // happen inside this loop before rs.next() moves on.
                        while (rs.next()) {
                            add(карточка(rs))
                        }
                    }
                }
            }

    override fun find(c: Connection, code: String): OutboundEndpoint? =
        c.prepareStatement(
            """
            SELECT id, code, kind, name, base_url, secret_sealed IS NOT NULL AS has_secret, active
            FROM external_endpoint
            WHERE code = ?
            """.trimIndent(),
        )
            .use { ps ->
                ps.setString(1, code)
                // Returns the mapped first row read, or null when the query yields no row for this
                // code.
                ps.executeQuery().use { rs ->
                    if (rs.next()) карточка(rs) else null
                }
            }

    override fun save(
        c: Connection,
        tenantId: UUID,
        code: String,
        kind: String,
        name: String,
        baseUrl: String,
        secretSealed: ByteArray?,
    ): UUID =
        c.prepareStatement(
            """
            INSERT INTO external_endpoint(id, tenant_id, code, kind, name, base_url, secret_sealed)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, code) DO UPDATE SET
                kind = EXCLUDED.kind,
                name = EXCLUDED.name,
                base_url = EXCLUDED.base_url,
                -- COALESCE, а не EXCLUDED: пришедший null значит «секрет не
                -- трогаем», и присвоение затёрло бы рабочий секрет при
                -- обычной правке адреса.
                secret_sealed = COALESCE(EXCLUDED.secret_sealed, external_endpoint.secret_sealed),
                updated_at = now()
            RETURNING id
            """.trimIndent(),
        )
            .use { ps ->
                ps.setObject(1, UUID.randomUUID())
                // The bind order follows the INSERT column list one to one; moving a column there
                // means renumbering these indexes.
                ps.setObject(2, tenantId)
                ps.setString(3, code)
                ps.setString(4, kind)
                ps.setString(5, name)
                ps.setString(6, baseUrl)
                // A null array binds SQL NULL here, which is the EXCLUDED value the COALESCE above
                // passes over.
                ps.setBytes(7, secretSealed)
                // RETURNING yields exactly one row for both the insert and the update branch. The
                // random id bound above is kept only on insert; on conflict the existing row's id
                // comes back, so repeated saves of one code return the same id.
                ps.executeQuery().use { rs ->
                    rs.next()
                    rs.getObject("id", UUID::class.java)
                }
            }

    /**
     * Null covers two cases: no row for the code, or a row whose secret_sealed is SQL NULL
     * (getBytes returns null for it).
     */
    override fun sealedSecret(c: Connection, code: String): ByteArray? =
        c.prepareStatement("SELECT secret_sealed FROM external_endpoint WHERE code = ?")
            .use { ps ->
                ps.setString(1, code)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.getBytes("secret_sealed") else null
                }
            }

    /**
     * True as soon as the marker table has any row, whatever its tenant.
     */
    override fun migrationDone(c: Connection): Boolean =
        c.prepareStatement("SELECT 1 FROM endpoint_migration LIMIT 1").use { ps ->
            ps.executeQuery().use { rs -> rs.next() }
        }

    override fun markMigrationDone(c: Connection, tenantId: UUID) {
        // A repeat mark hits ON CONFLICT DO NOTHING, and the update count of 0 is ignored.
        c.prepareStatement("INSERT INTO endpoint_migration(tenant_id) VALUES (?) ON CONFLICT DO NOTHING")
            .use { ps ->
                ps.setObject(1, tenantId)
                ps.executeUpdate()
            }
    }

    /**
     * Reads columns by their SELECT labels, so the has_secret alias must appear in every query
     * whose rows come here.
     */
    private fun карточка(rs: ResultSet): OutboundEndpoint {
        return OutboundEndpoint(
            rs.getObject("id", UUID::class.java), rs.getString("code"), rs.getString("kind"), rs.getString("name"),
            rs.getString("base_url"), rs.getBoolean("has_secret"), rs.getBoolean("active"),
        )
    }
}
