/*
 * Stores and checks identities over JDBC: it finds active devices and users by hardware id or
 * login, records and checks JWT revocations, switches active flags, replaces secret and password
 * hashes, and registers new devices and users. Every method works on the caller's Connection. Each
 * statement and result set is closed by use, but the connection and its transaction stay with the
 * caller. Lookups give null or false when no row matches. Updates report success only when exactly
 * one row changed. Registration inserts with ON CONFLICT DO NOTHING and, on a conflict, reads back
 * an existing id.
 */
package ru.ixlevia.server.identity

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Timestamp
import java.time.Instant
import java.util.UUID

/**
 * [IdentityService] на JDBC (PostgreSQL).
 *
 * Мутации идут в открытой транзакции вызывающего — вызывающий комитит.
 */
class JdbcIdentityService : IdentityService {

    /**
     * Only rows with active set match, so unknown and deactivated hardware both give null; only
     * the first row of the result is read.
     */
    override fun findDevice(c: Connection, hardwareId: String): Credentials? =
        c.prepareStatement(
            "SELECT id, secret_hash FROM device WHERE hardware_id = ? AND active",
        ).use { ps ->
            ps.setString(1, hardwareId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toCredentials("secret_hash") else null }
        }

    override fun findUser(c: Connection, login: String): Credentials? =
        c.prepareStatement(
            "SELECT id, password_hash FROM app_user WHERE login = ? AND active",
        ).use { ps ->
            ps.setString(1, login)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toCredentials("password_hash") else null }
        }

    override fun revokeToken(
        c: Connection,
        tenantId: UUID,
        subjectId: UUID,
        tokenId: UUID,
        expiresAt: Instant,
    ) {
        // ON CONFLICT (jti) makes a repeated revocation of the same token a no-op that keeps the
        // tenant, subject and expiry stored the first time.
        c.prepareStatement(
            """
            INSERT INTO jwt_revocation(jti, tenant_id, subject_id, expires_at)
            VALUES (?, ?, ?, ?)
            ON CONFLICT (jti) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, tokenId)
            ps.setObject(2, tenantId)
            ps.setObject(3, subjectId)
            ps.setTimestamp(4, Timestamp.from(expiresAt))
            ps.executeUpdate()
        }
    }

    /**
     * The answer comes from the database function is_jwt_revoked; no row, false or SQL NULL all
     * give false, since getBoolean maps NULL to false.
     */
    override fun isTokenRevoked(c: Connection, tokenId: UUID): Boolean =
        c.prepareStatement("SELECT is_jwt_revoked(?)").use { ps ->
            ps.setObject(1, tokenId)
            ps.executeQuery().use { rs -> rs.next() && rs.getBoolean(1) }
        }

    /**
     * An unknown id gives false just like an inactive device, so callers cannot tell the two
     * apart.
     */
    override fun isDeviceActive(c: Connection, deviceId: UUID): Boolean =
        c.prepareStatement("SELECT active FROM device WHERE id = ?").use { ps ->
            ps.setObject(1, deviceId)
            ps.executeQuery().use { rs -> rs.next() && rs.getBoolean(1) }
        }

    override fun isUserActive(c: Connection, userId: UUID): Boolean =
        c.prepareStatement("SELECT active FROM app_user WHERE id = ?").use { ps ->
            ps.setObject(1, userId)
            ps.executeQuery().use { rs -> rs.next() && rs.getBoolean(1) }
        }

    /**
     * True only when exactly one device row was updated; an unknown id gives false.
     */
    override fun setDeviceActive(c: Connection, deviceId: UUID, active: Boolean): Boolean =
        c.prepareStatement("UPDATE device SET active = ? WHERE id = ?").use { ps ->
            ps.setBoolean(1, active)
            ps.setObject(2, deviceId)
            ps.executeUpdate() == 1
        }

    override fun resolveTenant(c: Connection, ref: String): UUID? =
        c.prepareStatement("SELECT resolve_tenant(?)").use { ps ->
            ps.setString(1, ref)
            // getObject gives null when resolve_tenant returns SQL NULL, so a null result can mean
            // no row or no tenant.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getObject(1, UUID::class.java) else null }
        }

    override fun registerDevice(
        c: Connection,
        tenantId: UUID,
        hardwareId: String,
        name: String,
        secretHash: String,
    ): UUID {
        // The id is generated here rather than by the database, so it is known before the insert
        // runs.
        val newId = UUID.randomUUID()
        val inserted = c.prepareStatement(
            """
            INSERT INTO device(id, tenant_id, hardware_id, name, secret_hash)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, hardware_id) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, newId)
            ps.setObject(2, tenantId)
            ps.setString(3, hardwareId.trim())
            // A blank name falls back to the trimmed hardware id; name "  " with hardwareId "
            // cam-1 " stores name "cam-1".
            ps.setString(4, name.trim().ifBlank { hardwareId.trim() })
            ps.setString(5, secretHash)
            ps.executeUpdate() == 1
        }
        // A conflict on (tenant_id, hardware_id) affects 0 rows. The existing row is then looked
        // up by hardware id alone, without the tenant, and its id is returned; if nothing is
        // found, the generated id is returned.
        if (!inserted) {
            return c.prepareStatement("SELECT id FROM device WHERE hardware_id = ?").use { ps ->
                ps.setString(1, hardwareId.trim())
                ps.executeQuery().use { rs -> if (rs.next()) rs.getObject(1, UUID::class.java) else newId }
            }
        }
        return newId
    }

    /**
     * Matches any device with this trimmed hardware id, whatever its tenant or active flag.
     */
    override fun deviceHardwareTaken(c: Connection, hardwareId: String): Boolean =
        c.prepareStatement("SELECT 1 FROM device WHERE hardware_id = ?").use { ps ->
            ps.setString(1, hardwareId.trim())
            ps.executeQuery().use { it.next() }
        }

    /**
     * Returns every user of every tenant, inactive ones included, sorted by login.
     */
    override fun listUsers(c: Connection): List<UserRef> =
        c.prepareStatement(
            "SELECT id, login, role, active FROM app_user ORDER BY login",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                val out = mutableListOf<UserRef>()
                while (rs.next()) {
                    out.add(
                        UserRef(
                            id = rs.getObject("id", UUID::class.java),
                            login = rs.getString("login"),
                            role = rs.getString("role"),
                            active = rs.getBoolean("active"),
                        ),
                    )
                }
                out
            }
        }

    /**
     * Matches any user with this trimmed login, whatever its tenant or active flag.
     */
    override fun loginTaken(c: Connection, login: String): Boolean =
        c.prepareStatement("SELECT 1 FROM app_user WHERE login = ?").use { ps ->
            ps.setString(1, login.trim())
            ps.executeQuery().use { it.next() }
        }

    override fun registerUser(
        c: Connection,
        tenantId: UUID,
        login: String,
        passwordHash: String,
        role: String,
    ): UUID {
        val newId = UUID.randomUUID()
        val inserted = c.prepareStatement(
            """
            INSERT INTO app_user(id, tenant_id, login, password_hash, role)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, login) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, newId)
            ps.setObject(2, tenantId)
            // Only the login is trimmed; the hash and role are stored exactly as passed.
            ps.setString(3, login.trim())
            ps.setString(4, passwordHash)
            ps.setString(5, role)
            ps.executeUpdate() == 1
        }
        // Same read-back as for devices: a conflict on (tenant_id, login) leads to a lookup by
        // login alone, with the generated id as fallback.
        if (!inserted) {
            return c.prepareStatement("SELECT id FROM app_user WHERE login = ?").use { ps ->
                ps.setString(1, login.trim())
                ps.executeQuery().use { rs -> if (rs.next()) rs.getObject(1, UUID::class.java) else newId }
            }
        }
        return newId
    }

    override fun setUserActive(c: Connection, userId: UUID, active: Boolean): Boolean =
        c.prepareStatement("UPDATE app_user SET active = ? WHERE id = ?").use { ps ->
            ps.setBoolean(1, active)
            ps.setObject(2, userId)
            ps.executeUpdate() == 1
        }

    /**
     * True only when exactly one user row got the new hash; an unknown id gives false.
     */
    override fun setPassword(c: Connection, userId: UUID, passwordHash: String): Boolean =
        c.prepareStatement("UPDATE app_user SET password_hash = ? WHERE id = ?").use { ps ->
            ps.setString(1, passwordHash)
            ps.setObject(2, userId)
            ps.executeUpdate() == 1
        }

    /**
     * True only when exactly one device row got the new hash; an unknown id gives false.
     */
    override fun rotateDeviceSecret(c: Connection, deviceId: UUID, secretHash: String): Boolean =
        c.prepareStatement("UPDATE device SET secret_hash = ? WHERE id = ?").use { ps ->
            ps.setString(1, secretHash)
            ps.setObject(2, deviceId)
            ps.executeUpdate() == 1
        }

    override fun markDeviceSeen(c: Connection, deviceId: UUID) {
        // The update count is ignored, so an unknown id does nothing and raises nothing; in
        // PostgreSQL now() is the start time of the current transaction.
        c.prepareStatement("UPDATE device SET last_seen_at = now() WHERE id = ?").use { ps ->
            ps.setObject(1, deviceId)
            ps.executeUpdate()
        }
    }

    /**
     * Reads the current row, so the caller must already have moved the cursor with next();
     * hashColumn chooses between secret_hash and password_hash.
     */
    private fun ResultSet.toCredentials(hashColumn: String) =
        Credentials(subjectId = getObject("id", UUID::class.java), secretHash = getString(hashColumn))
}
