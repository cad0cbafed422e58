package ru.ixlevia.server.platform

import java.sql.Connection
import java.util.UUID
import javax.sql.DataSource

/**
 * Pool-safe tenant context. Wraps each DB interaction in a transaction and applies the
 * tenant GUC with transaction-local `is_local=true` scope — the pool-safe equivalent of `SET LOCAL`.
 */
object TenantContext {

    /**
     * Run [block] inside one transaction with `app.tenant_id` set to [tenantId] for the life of that
     * transaction. The set_config value is parameter-bound and PostgreSQL auto-releases it at
     * commit/rollback.
     */
    fun <T> withTenant(dataSource: DataSource, tenantId: UUID, block: (Connection) -> T): T =
        dataSource.connection.use { conn ->
            conn.autoCommit = false
            // With autoCommit off, the transaction-local setting lasts until commit or rollback
            // and does not carry over to the next user of a pooled connection.
            try {
                applyTenant(conn, tenantId)
                val result = block(conn)
                conn.commit()
                result
            } catch (t: Throwable) {
                // A failing rollback is swallowed so that the original throwable is the one
                // rethrown.
                runCatching { conn.rollback() }
                throw t
            }
        }

    /** The tenant currently bound on this connection via the tenant-context GUC, or null when unset. */
    fun Connection.currentTenant(): UUID? =
        prepareStatement("SELECT current_setting('app.tenant_id', true)").use { ps ->
            ps.executeQuery().use { rs ->
                rs.next()
                val setting = rs.getString(1)
                // Both null and an empty string are treated as no tenant.
                if (setting.isNullOrEmpty()) null else UUID.fromString(setting)
            }
        }

    /** Bind [tenantId] to `app.tenant_id` for the current transaction. */
    fun applyTenant(c: Connection, tenantId: UUID) {
        // The third argument true makes the value transaction-local. set_config is a function, so
        // it runs through executeQuery with the tenant id bound as a parameter.
        c.prepareStatement("SELECT set_config('app.tenant_id', ?, true)").use { ps ->
            ps.setString(1, tenantId.toString())
            ps.executeQuery().use { rs ->
                rs.next()
            }
        }
    }
}
