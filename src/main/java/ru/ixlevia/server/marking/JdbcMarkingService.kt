/*
 * Keeps a journal of marking codes in the tables cis_record and cis_event, using the connection
 * the caller passes in, and later sends the queued events to an external marking API. The apply
 * method parses the raw code, checks for a repeated operation id, loads any existing record, works
 * out the next status and inserts or updates the record. In the same method it adds a PENDING
 * event row. The retryPending method picks up those PENDING rows, submits each one through trueApi
 * and writes back the outcome. The read methods share load, loadMany and readRow and return Row
 * data as CisView. Nothing here commits or rolls back, so transactions belong to the caller.
 */
package ru.ixlevia.server.marking

import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.marking.Cis
import ru.ixlevia.domain.marking.CisLifecycle
import ru.ixlevia.domain.marking.CisStatus
import ru.ixlevia.domain.marking.MarkingError
import ru.ixlevia.domain.marking.MarkingKind

/**
 * Журнал КИЗов (`cis_record` + `cis_event`) поверх JDBC, на соединении вызывающего кода.
 *
 * `cis_event` пишется в той же транзакции, что и `cis_record`, а отправка в ГИС МТ идёт
 * отдельной очередью [retryPending]. Идемпотентность — по `client_operation_id` события:
 * повторный `apply` того же события журнал не меняет.
 *
 * Повтор того же `client_operation_id` отработан явно: возвращаем текущий вид КИЗа —
 * дубль НЕ засоряет очередь отправки.
 */
class JdbcMarkingService(
    private val trueApi: TrueApi = SandboxTrueApi(),
) : MarkingService {

    /** Удобная обёртка без родительского КИЗа → [apply]. */
    fun apply(
        c: Connection,
        tenantId: UUID,
        documentId: UUID?,
        raw: String,
        kind: MarkingKind,
        clientOperationId: UUID,
    ): DomainResult<CisView> =
        apply(c, tenantId, documentId, raw, kind, clientOperationId, null)

    /**
     * Применяет к журналу событие [kind] для кода [raw] и ставит его в очередь отправки в ГИС МТ:
     * парсинг → переход [CisLifecycle] → `cis_record` + `cis_event`.
     *
     * Новый код → строка `cis_record`; известный код → обновление текущего статуса. Дубль
     * `client_operation_id` обрабатываем ДО изменений — повтор возвращает текущий вид КИЗа,
     * дублей не создаёт. [parentIdentification], если указан и найден, становится родителем записи.
     */
    override fun apply(
        c: Connection,
        tenantId: UUID,
        documentId: UUID?,
        raw: String,
        kind: MarkingKind,
        clientOperationId: UUID,
        parentIdentification: String?,
    ): DomainResult<CisView> {
        // A code that fails to parse returns before any database access, so bad input never
        // touches either table.
        val cis = when (val parsed = Cis.parse(raw)) {
            is DomainResult.Err -> return parsed
            is DomainResult.Ok -> parsed.value
        }

        // The idempotency check runs before any write. A repeated operation id sent with a
        // different raw code that has no record gets a DuplicateCis error instead of a view.
        if (eventExists(c, clientOperationId)) {
            // дубль: отдать текущий вид КИЗа, журнал не тронуть
            return find(c, cis.identification)?.let { ok(it) }
                ?: err(MarkingError.DuplicateCis(cis.identification))
        }

        // The existing record decides between insert and update, and it supplies the previous
        // status for the lifecycle step.
        val existing = load(c, cis.identification)
        // ОПРИХОДОВАНИЕ и существующий КИЗ = дубль.
        if (kind == MarkingKind.RECEIVE && existing != null) {
            // RECEIVE is only valid for codes not yet in cis_record, so receiving a known code
            // again is an error and nothing is written.
            return err(MarkingError.DuplicateCis(cis.identification))
        }
        // A new code passes a null previous status. An Err from the lifecycle is returned before
        // any insert or update.
        val next = CisLifecycle.apply(existing?.status, kind)
        if (next is DomainResult.Err) return next
        // The Err case has already returned above, so only Ok reaches this cast.
        val status = (next as DomainResult.Ok<CisStatus>).value

        // The parent is looked up by its identification. An unknown parent becomes null rather
        // than an error.
        val parentId = parentIdentification?.let { load(c, it)?.id }
        // A new code is inserted with the computed status and its new id is used. A known code
        // keeps its id and is updated below.
        val cisId = existing?.id ?: insertRecord(c, tenantId, cis, status, documentId, parentId)

        if (existing != null) {
            // COALESCE keeps the stored document and parent when null is passed, so a later event
            // without a document does not clear an earlier link.
            c.prepareStatement(
                "UPDATE cis_record SET status = ?, document_id = COALESCE(?, document_id), " +
                    "parent_id = COALESCE(?, parent_id) WHERE id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setObject(2, documentId)
                ps.setObject(3, parentId)
                ps.setObject(4, cisId)
                ps.executeUpdate()
            }
        }

        // The event id is generated locally. Deduplication relies on client_operation_id, not on
        // this id.
        val eventId = UUID.randomUUID()
        // The event is written as PENDING on the same connection, so it commits or rolls back
        // together with the record change. Only retryPending moves it out of PENDING.
        c.prepareStatement(
            """
            INSERT INTO cis_event (id, tenant_id, cis_id, kind, client_operation_id, send_status)
            VALUES (?, ?, ?, ?, ?, 'PENDING')
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, eventId)
            ps.setObject(2, tenantId)
            ps.setObject(3, cisId)
            ps.setString(4, kind.name)
            ps.setObject(5, clientOperationId)
            ps.executeUpdate()
        }

        // The document falls back to the stored one, which matches the COALESCE in the update. The
        // gtin comes from the parsed code.
        return ok(CisView(cis.identification, status, documentId ?: existing?.documentId, cis.gtin.value))
    }

    /**
     * Отправляет в ГИС МТ очередь событий со статусом PENDING и записывает результат каждой
     * отправки в `cis_event.send_status` / `send_reason`. Возвращает число принятых (SENT) событий;
     * отложенные остаются PENDING для следующего повтора.
     */
    override fun retryPending(c: Connection): Int {
        /** Событие маркировки, ожидающее повторной отправки в True API. */
        data class Pending(
            val eventId: UUID,
            val kind: MarkingKind,
            val identification: String,
            val documentId: UUID?,
        )

        // All pending rows are read into memory, oldest first, and the result set is closed before
        // the submits and updates reuse the connection.
        val pending = c.prepareStatement(
            """
            SELECT e.id, e.kind, r.identification, r.document_id
              FROM cis_event e
              JOIN cis_record r ON r.id = e.cis_id
             WHERE e.send_status = 'PENDING'
             ORDER BY e.occurred_at
            """.trimIndent()
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    // An unknown kind text in the table makes valueOf throw and stops the whole
                    // retry.
                    while (rs.next()) add(
                        Pending(
                            eventId = rs.getObject(1, UUID::class.java),
                            kind = MarkingKind.valueOf(rs.getString(2)),
                            identification = rs.getString(3),
                            documentId = rs.getObject(4, UUID::class.java),
                        )
                    )
                }
            }
        }
        var sent = 0
        for (row in pending) {
            // Accepted stores the remote id in send_reason. Rejected and Pending store the reason
            // they return.
            val (status, reason) = when (
                val r = trueApi.submit(
                    TrueApiDocument(row.kind, row.identification, row.documentId)
                )
            ) {
                is TrueApiResult.Accepted -> "SENT" to r.remoteId
                is TrueApiResult.Rejected -> "REJECTED" to r.reason
                is TrueApiResult.Pending -> "PENDING" to r.reason
            }
            // Each event is updated right after its own submit. If a later submit throws, the
            // earlier updates are already made within the caller's transaction.
            c.prepareStatement(
                "UPDATE cis_event SET send_status = ?, send_reason = ? WHERE id = ?"
            ).use { ps ->
                ps.setString(1, status)
                ps.setString(2, reason)
                ps.setObject(3, row.eventId)
                ps.executeUpdate()
            }
            // Only accepted events are counted. For three events answered Accepted, Rejected and
            // Pending, the method returns 1.
            if (status == "SENT") sent++
        }
        return sent
    }

    override fun find(c: Connection, identification: String): CisView? =
        load(c, identification)?.toView()

    /**
     * The full list is newest first, while the per-document list below is oldest first.
     */
    override fun list(c: Connection): List<CisView> = loadMany(c, documentId = null)

    override fun listByDocument(c: Connection, documentId: UUID): List<CisView> =
        loadMany(c, documentId = documentId)

    private fun load(c: Connection, identification: String): Row? =
        c.prepareStatement(
            "SELECT id, identification, status, document_id, gtin FROM cis_record " +
                "WHERE identification = ?"
        ).use { ps ->
            ps.setString(1, identification)
            // Only the first matching row is read when the identification matches several.
            ps.executeQuery().use { rs -> if (!rs.next()) null else readRow(rs) }
        }

    private fun loadMany(c: Connection, documentId: UUID?): List<CisView> {
        // The document filter needs a bound parameter, which is set only for the second query.
        val sql = if (documentId == null)
            "SELECT id, identification, status, document_id, gtin FROM cis_record ORDER BY created_at DESC"
        else
            "SELECT id, identification, status, document_id, gtin FROM cis_record " +
                "WHERE document_id = ? ORDER BY created_at"
        return c.prepareStatement(sql).use { ps ->
            if (documentId != null) ps.setObject(1, documentId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(readRow(rs).toView()) } }
        }
    }

    /**
     * Row keeps the internal id that apply needs for updates and events. CisView leaves it out.
     */
    private data class Row(
        val id: UUID,
        val identification: String,
        val status: CisStatus,
        val documentId: UUID?,
        val gtin: String,
    ) {
        fun toView(): CisView =
            CisView(identification, status, documentId, gtin)
    }

    /**
     * Columns are read by name, so every query passed here must select these five columns. An
     * unknown status text makes valueOf throw.
     */
    private fun readRow(rs: ResultSet) = Row(
        id = rs.getObject("id", UUID::class.java),
        identification = rs.getString("identification"),
        status = CisStatus.valueOf(rs.getString("status")),
        documentId = rs.getObject("document_id", UUID::class.java),
        gtin = rs.getString("gtin"),
    )

    private fun insertRecord(
        c: Connection,
        tenantId: UUID,
        cis: Cis,
        status: CisStatus,
        documentId: UUID?,
        parentId: UUID? = null,
    ): UUID {
        // The id is generated here, so it can be returned without reading generated keys.
        val id = UUID.randomUUID()
        c.prepareStatement(
            """
            INSERT INTO cis_record
                   (id, tenant_id, identification, gtin, serial, status, document_id, parent_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, id)
            ps.setObject(2, tenantId)
            ps.setString(3, cis.identification)
            ps.setString(4, cis.gtin.value)
            // The serial is written only on insert, because the update never changes
            // identification, gtin or serial.
            ps.setString(5, cis.serial)
            ps.setString(6, status.name)
            ps.setObject(7, documentId)
            ps.setObject(8, parentId) // родительский КИЗ или null
            ps.executeUpdate()
        }
        return id
    }

    /**
     * Any event with this operation id counts, whatever its tenant or code.
     */
    private fun eventExists(c: Connection, clientOperationId: UUID): Boolean =
        c.prepareStatement("SELECT 1 FROM cis_event WHERE client_operation_id = ?").use { ps ->
            ps.setObject(1, clientOperationId)
            ps.executeQuery().use { rs -> rs.next() }
        }
}
