/*
 * Stores analytics events through JDBC and builds the dashboard by counting stored events per
 * kind, across all tenants; both methods work on the caller's connection, closing only their own
 * statements and result sets.
 */
package ru.ixlevia.server.analytics

import java.util.UUID
import java.sql.Connection

class JdbcAnalyticsService : AnalyticsService {

    override fun record(c: Connection, tenantId: UUID, kind: String, payload: String) {
        c.prepareStatement(
            "INSERT INTO analytics_event(id, tenant_id, kind, payload) VALUES (?, ?, ?, ?::jsonb)"
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setString(3, kind)
            // A blank payload becomes {} so the jsonb cast gets an empty JSON object instead of
            // rejecting blank text.
            ps.setString(4, payload.ifBlank { "{}" })
            ps.executeUpdate()
        }
    }

    override fun dashboard(c: Connection): Dashboard {
        val events = c.prepareStatement(
            "SELECT kind, count(*) FROM analytics_event GROUP BY kind ORDER BY kind"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                val m = mutableMapOf<String, Long>()
                while (rs.next()) m[rs.getString(1)] = rs.getLong(2)
                m.toMap()
            }
        }
        // Only event counts are filled; performance keeps its default empty list.
        return Dashboard(events)
    }
}
