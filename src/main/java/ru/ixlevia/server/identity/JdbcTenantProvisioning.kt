/*
 * Creates tenants through the database function provision_tenant, then stores an optional
 * normalised code, and inserts devices and users directly. Methods taking `admin` get the tenant
 * id as a parameter. currentTenant, tenantCode and listDevices instead read from whatever the
 * given connection's session can see, including the app.tenant_id setting. Each method opens and
 * closes its own statement and result set, and none of them commits or controls transactions.
 */
package ru.ixlevia.server.identity

import java.sql.Connection
import java.util.UUID

/** Создаёт тенанта через функцию provision_tenant, устройства и пользователей — прямыми INSERT. */
class JdbcTenantProvisioning : TenantProvisioning {

    override fun createTenant(admin: Connection, tenantId: UUID, name: String, code: String?) {
        admin.prepareStatement("SELECT provision_tenant(?, ?)").use { ps ->
            ps.setObject(1, tenantId); ps.setString(2, name)
            ps.executeQuery().use { it.next() }               // результат функции не используется
        }
        // A null or blank code skips assignCode, so the new tenant keeps a null code.
        if (!code.isNullOrBlank()) {
            assignCode(admin, tenantId, code)
        }
    }

    override fun assignCode(admin: Connection, tenantId: UUID, code: String) {
        // The code is stored trimmed and lower-cased, so " ABC " becomes "abc". An unknown
        // tenantId updates zero rows without any error.
        admin.prepareStatement("UPDATE tenant SET code = ? WHERE id = ?").use { ps ->
            ps.setString(1, code.trim().lowercase()); ps.setObject(2, tenantId); ps.executeUpdate()
        }
    }

    override fun tenantCode(c: Connection): String? = currentTenant(c)?.code

    /**
     * current_setting with missing_ok true yields NULL when the setting is absent, and NULLIF
     * turns an empty value into NULL. The uuid cast therefore does not fail, no row matches, and
     * the result is null.
     */
    override fun currentTenant(c: Connection): TenantInfo? =
        c.prepareStatement(
            "SELECT id, name, code FROM tenant WHERE id = NULLIF(current_setting('app.tenant_id', true), '')::uuid"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else TenantInfo(rs.getObject("id", UUID::class.java), rs.getString("name"), rs.getString("code"))
            }
        }

    override fun hasAnyTenant(admin: Connection): Boolean =
        admin.prepareStatement("SELECT 1 FROM tenant LIMIT 1").use { ps -> ps.executeQuery().use { it.next() } }

    /**
     * Reading at most two rows is enough to tell one tenant from several. Zero rows or two rows
     * both make singleOrNull return null.
     */
    override fun singleTenant(admin: Connection): UUID? =
        admin.prepareStatement("SELECT id FROM tenant LIMIT 2").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.getObject("id", UUID::class.java)) }
                    .singleOrNull()
            }
        }

    override fun createDevice(
        admin: Connection, tenantId: UUID, deviceId: UUID, hardwareId: String, name: String, secretHash: String,
    ) {
        // When the pair (tenant_id, hardware_id) already exists, the insert does nothing and
        // throws nothing. The existing row keeps its own id, name and secret_hash, and the passed
        // deviceId is discarded.
        admin.prepareStatement(
            "INSERT INTO device(id, tenant_id, hardware_id, name, secret_hash)\n" +
                "VALUES (?, ?, ?, ?, ?)\nON CONFLICT (tenant_id, hardware_id) DO NOTHING"
        ).use { ps ->
            ps.setObject(1, deviceId); ps.setObject(2, tenantId); ps.setString(3, hardwareId)
            ps.setString(4, name); ps.setString(5, secretHash); ps.executeUpdate()
        }
    }

    override fun createUser(
        admin: Connection, tenantId: UUID, userId: UUID, login: String, passwordHash: String, role: String,
    ) {
        // A duplicate (tenant_id, login) is skipped silently, so the existing user's password hash
        // and role stay unchanged.
        admin.prepareStatement(
            "INSERT INTO app_user(id, tenant_id, login, password_hash, role)\n" +
                "VALUES (?, ?, ?, ?, ?)\nON CONFLICT (tenant_id, login) DO NOTHING"
        ).use { ps ->
            ps.setObject(1, userId); ps.setObject(2, tenantId); ps.setString(3, login)
            ps.setString(4, passwordHash); ps.setString(5, role); ps.executeUpdate()
        }
    }

    override fun tenantExists(admin: Connection, tenantId: UUID): Boolean =
        admin.prepareStatement("SELECT 1 FROM tenant WHERE id = ?").use { ps ->
            ps.setObject(1, tenantId); ps.executeQuery().use { it.next() }
        }

    /**
     * The query has no tenant condition, so the rows returned are exactly those the connection can
     * see.
     */
    override fun listDevices(c: Connection): List<DeviceRef> =
        c.prepareStatement("SELECT id, hardware_id, name, active, last_seen_at FROM device ORDER BY name").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    // A null last_seen_at becomes a null Instant rather than an error.
                    while (rs.next()) add(
                        DeviceRef(
                            rs.getObject("id", UUID::class.java),
                            rs.getString("hardware_id"), rs.getString("name"), rs.getBoolean("active"),
                            rs.getTimestamp("last_seen_at")?.toInstant(),
                        )
                    )
                }
            }
        }
}
