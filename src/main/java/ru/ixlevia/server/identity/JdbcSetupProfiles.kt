/*
 * Stores a tenant's setup wizard answers in the setup_profile table, mapping Postgres text arrays
 * to string sets and nullable columns to nullable booleans. load reads whatever row the query
 * returns first and falls back to a default SetupAnswers when there is none. save upserts one row
 * per tenant_id, overwriting every answer column and setting updated_at. The caller owns the
 * connection and any transaction.
 */
package ru.ixlevia.server.identity

import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

/**
 * Профиль первичной настройки в таблице `setup_profile`: Postgres `text[]` читается через JDBC `Array`
 * без сериализатора.
 */
class JdbcSetupProfiles : SetupProfiles {
    override fun load(c: Connection): SetupAnswers {
        c.prepareStatement(
            "SELECT goods, has_cashbox, has_one_c, skipped, warehouse_named, wizard_closed\nFROM setup_profile",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                if (!rs.next()) return SetupAnswers()
                // Reading through getObject keeps SQL NULL as null for the cashbox and 1C answers,
                // while getBoolean turns NULL into false for the last two flags.
                return SetupAnswers(
                    goods = массив(rs, "goods"),
                    hasCashbox = rs.getObject("has_cashbox") as Boolean?,
                    hasOneC = rs.getObject("has_one_c") as Boolean?,
                    skipped = массив(rs, "skipped"),
                    warehouseNamed = rs.getBoolean("warehouse_named"),
                    wizardClosed = rs.getBoolean("wizard_closed"),
                )
            }
        }
    }

    override fun save(c: Connection, tenantId: UUID, answers: SetupAnswers) {
        c.prepareStatement(
            "INSERT INTO setup_profile(\n    tenant_id, goods, has_cashbox, has_one_c, skipped, warehouse_named, wizard_closed)\nVALUES (?, ?, ?, ?, ?, ?, ?)\nON CONFLICT (tenant_id) DO UPDATE SET\n    goods = EXCLUDED.goods,\n    has_cashbox = EXCLUDED.has_cashbox,\n    has_one_c = EXCLUDED.has_one_c,\n    skipped = EXCLUDED.skipped,\n    warehouse_named = EXCLUDED.warehouse_named,\n    wizard_closed = EXCLUDED.wizard_closed,\n    updated_at = now()",
        ).use { ps ->
            ps.setObject(1, tenantId)
            // Turns the set into a text[] parameter; an empty set is written as an empty array,
            // not NULL.
            ps.setArray(2, c.createArrayOf("text", answers.goods.toTypedArray()))
            ps.setObject(3, answers.hasCashbox) // null пишется как NULL
            ps.setObject(4, answers.hasOneC)
            ps.setArray(5, c.createArrayOf("text", answers.skipped.toTypedArray()))
            ps.setBoolean(6, answers.warehouseNamed)
            ps.setBoolean(7, answers.wizardClosed)
            // If a row for this tenant_id already exists, the conflict clause updates it in place.
            ps.executeUpdate()
        }
    }

    /** Text[] = null → пустой набор; нестроковые элементы отбрасываются. */
    private fun массив(rs: ResultSet, колонка: String): Set<String> =
        (rs.getArray(колонка)?.array as? Array<*>)?.filterIsInstance<String>()?.toSet().orEmpty()
}
