/*
 * Keeps a registry of alcohol marks and EGAIS waybills in SQL tables, using a JDBC connection the
 * caller supplies; none of these methods opens, commits or closes it. acceptWaybill stores a
 * waybill and its declared marks in egais_waybill_mark. registerMark records scanned marks tied to
 * a document id, and reconcileWaybill hands both sets to EgaisRules for comparison. closeWaybill
 * reruns that reconciliation and writes the requested outcome as the status only when
 * EgaisRules.validateOutcome allows it. sendPending pushes every row whose send_status is PENDING
 * through the injected UtmClient, marks first and documents second.
 */
package ru.ixlevia.server.egais

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.egais.AlcoholMark
import ru.ixlevia.domain.egais.EgaisRules
import ru.ixlevia.domain.egais.WaybillOutcome
import ru.ixlevia.domain.egais.WaybillReconciliation
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/**
 * ЕГАИС поверх JDBC: реестр алкогольных марок, накладные и их сверка
 * с отсканированными марками. Повторная марка — отказ.
 * Исходящие операции уходят в УТМ через [UtmClient].
 */
class JdbcEgaisService(private val utm: UtmClient = SandboxUtmClient()) : EgaisService {

    override fun registerMark(
        c: Connection,
        tenantId: UUID,
        documentId: UUID?,
        raw: String,
    ): DomainResult<AlcoholMarkView> {
        // A parse failure is returned unchanged, so a malformed code never reaches the database.
        val mark = when (val parsed = AlcoholMark.parse(raw)) {
            is DomainResult.Err -> return parsed
            is DomainResult.Ok -> parsed.value
        }
        // The lookup is by mark_code alone, not by tenant, so a code already stored under any
        // tenant is refused.
        val existing = c.prepareStatement(
            "SELECT status, document_id FROM alcohol_mark WHERE mark_code = ?"
        ).use { ps ->
            ps.setString(1, mark.value)
            ps.executeQuery().use { rs ->
                when {
                    rs.next() -> AlcoholMarkView(mark.value, rs.getString(1), rs.getObject(2, UUID::class.java))
                    else -> null
                }
            }
        }
        // Only whether a row exists matters here; the status and document id loaded above are not
        // used further.
        if (existing != null) {
            return err(EgaisError.DuplicateMark(mark.value))
        }
        c.prepareStatement(
            """INSERT INTO alcohol_mark(id, tenant_id, mark_code, document_id, status)
VALUES (?, ?, ?, ?, 'REGISTERED')"""
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setString(3, mark.value)
            // A mark stored with a null documentId matches no waybill in reconcileWaybill, because
            // that query selects by document_id equality and NULL never compares equal in SQL.
            ps.setObject(4, documentId)
            ps.executeUpdate()
        }
        return ok(AlcoholMarkView(mark.value, "REGISTERED", documentId))
    }

    override fun reconcileWaybill(c: Connection, wbRegId: String): DomainResult<WaybillReconciliation> {
        // findWaybill yields the waybill row id, which keys the declared marks, and its linked
        // document id, which keys the scanned marks.
        val waybill = findWaybill(c, wbRegId) ?: return err(EgaisError.WaybillNotFound(wbRegId))
        val expected = c.prepareStatement(
            "SELECT mark_code FROM egais_waybill_mark WHERE waybill_id = ?"
        ).use { ps ->
            ps.setObject(1, waybill.first)
            // Collecting into sets drops duplicate codes, so the comparison works on membership
            // only.
            ps.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getString(1)) } }
        }
        val scanned = c.prepareStatement(
            "SELECT mark_code FROM alcohol_mark WHERE document_id = ?"
        ).use { ps ->
            ps.setObject(1, waybill.second)
            ps.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getString(1)) } }
        }
        return ok(EgaisRules.reconcile(expected, scanned))
    }

    override fun closeWaybill(
        c: Connection,
        wbRegId: String,
        outcome: WaybillOutcome,
    ): DomainResult<WaybillOutcome> {
        // The reconciliation is recomputed from the tables on every call, so marks scanned since
        // acceptance are counted.
        val reconciliation = when (val r = reconcileWaybill(c, wbRegId)) {
            is DomainResult.Err -> return r
            is DomainResult.Ok -> r.value
        }
        val allowed = EgaisRules.validateOutcome(reconciliation, outcome)
        if (allowed is DomainResult.Err) return allowed
        // This updates every egais_document row with this wb_reg_id, while findWaybill reconciles
        // only the newest of them.
        c.prepareStatement("UPDATE egais_document SET status = ? WHERE wb_reg_id = ?").use { ps ->
            ps.setString(1, outcome.name)
            ps.setString(2, wbRegId)
            ps.executeUpdate()
        }
        return ok(outcome)
    }

    /**
     * Rows come newest first by created_at, and document_id may be null in each view.
     */
    override fun listWaybills(c: Connection): List<WaybillView> = c.prepareStatement(
        """SELECT wb_reg_id, kind, status, document_id
  FROM egais_document
 ORDER BY created_at DESC"""
    ).use { ps ->
        ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) add(
                    WaybillView(rs.getString(1), rs.getString(2), rs.getString(3), rs.getObject(4, UUID::class.java)),
                )
            }
        }
    }

    /**
     * Returns null when no row exists; if several rows share wb_reg_id, the most recently created
     * one wins.
     */
    private fun findWaybill(c: Connection, wbRegId: String): Pair<UUID, UUID?>? =
        c.prepareStatement(
            "SELECT id, document_id FROM egais_document WHERE wb_reg_id = ? ORDER BY created_at DESC LIMIT 1"
        ).use { ps ->
            ps.setString(1, wbRegId)
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.getObject(1, UUID::class.java) to rs.getObject(2, UUID::class.java) else null
            }
        }

    /**
     * Принять накладную ЕГАИС и сразу заявить её марки.
     * Накладную с заявленными марками ждёт сверка: она остаётся PENDING,
     * «принято» ставится сразу только накладной без марок.
     */
    override fun acceptWaybill(
        c: Connection,
        tenantId: UUID,
        wbRegId: String,
        documentId: UUID?,
        kind: String,
        expectedMarks: Set<String>,
    ): UUID {
        // For example, "discrepancy" becomes DISCREPANCY, while "return" or an empty string falls
        // back to WAYBILL_IN.
        val normalizedKind = kind.uppercase().takeIf { it in setOf("WAYBILL_IN", "DISCREPANCY", "CONFIRM") }
            ?: "WAYBILL_IN"
        val id = UUID.randomUUID()
        c.prepareStatement(
            """INSERT INTO egais_document(id, tenant_id, kind, wb_reg_id, document_id, status)
-- Накладная с заявленными марками ждёт сверки. Ставить
-- «принято» до неё значит принять на баланс непроверенное.
VALUES (?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setObject(1, id)
            ps.setObject(2, tenantId)
            ps.setString(3, normalizedKind)
            ps.setString(4, wbRegId)
            ps.setObject(5, documentId)
            // With no declared marks there is nothing to reconcile, so the row is ACCEPTED at
            // once; otherwise it stays PENDING until closeWaybill.
            ps.setString(6, if (expectedMarks.isEmpty()) "ACCEPTED" else "PENDING")
            ps.executeUpdate()
        }
        // One insert per mark, without AlcoholMark parsing; codes are trimmed, so " X" and "X" are
        // distinct in the set but both store "X".
        for (markCode in expectedMarks) {
            c.prepareStatement(
                "INSERT INTO egais_waybill_mark(id, tenant_id, waybill_id, mark_code) VALUES (?, ?, ?, ?)"
            ).use { ps ->
                ps.setObject(1, UUID.randomUUID())
                ps.setObject(2, tenantId)
                ps.setObject(3, id)
                ps.setString(4, markCode.trim())
                ps.executeUpdate()
            }
        }
        return id
    }

    /**
     * Отправляет в УТМ всё, что ждёт в статусе `PENDING`: сначала марки, затем
     * документы. Отказ оставляет строку `PENDING` с причиной.
     * Возвращает число отправленных строк.
     */
    override fun sendPending(c: Connection): Int {
        var ушло = 0
        // Marks go before documents, and the mark sender ignores the kind, so every mark is sent
        // as MARK.
        ушло += отправить(c, "alcohol_mark", "mark_code") { код, _ -> utm.send("MARK", код) }
        // Documents are sent with their kind column as the message kind.
        ушло += отправить(c, "egais_document", "wb_reg_id", "kind") { код, вид -> utm.send(вид, код) }
        return ушло
    }

    private fun отправить(
        c: Connection,
        таблица: String,
        колонкаКода: String,
        колонкаВида: String? = null,
        послать: (код: String, вид: String) -> String,
    ): Int {
        // Example: for egais_document this gives "id, wb_reg_id, kind"; for alcohol_mark the kind
        // column is null and dropped, giving "id, mark_code".
        val поля = listOfNotNull("id", колонкаКода, колонкаВида).joinToString(", ")
        // All pending rows are read into memory before any send, so the updates below never run
        // against an open result set.
        val строки = c.prepareStatement(
            "SELECT $поля FROM $таблица WHERE send_status = 'PENDING' ORDER BY id"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            Triple(
                                rs.getObject(1, UUID::class.java),
                                rs.getString(2),
                                if (колонкаВида != null) rs.getString(3) else "",
                            ),
                        )
                    }
                }
            }
        }
        var ушло = 0
        for ((id, код, вид) in строки) {
            // On success the UTM message number is stored as the reason. Any exception keeps the
            // row PENDING with its message, or else its class name, or else a fixed text, so the
            // next sendPending selects it again.
            val (состояние, причина) = runCatching { "SENT" to послать(код, вид) }
                .getOrElse { отказ -> "PENDING" to (отказ.message ?: (отказ::class.simpleName ?: "отказ УТМ")) }
            c.prepareStatement(
                "UPDATE $таблица SET send_status = ?, send_reason = ? WHERE id = ?"
            ).use { ps ->
                ps.setString(1, состояние)
                ps.setString(2, причина)
                ps.setObject(3, id)
                ps.executeUpdate()
            }
            // Only rows marked SENT are counted, so the return value excludes failures.
            if (состояние == "SENT") ушло++
        }
        return ушло
    }
}
