/*
 * Declares the EGAIS operations that run on a caller-supplied JDBC connection: registering marks,
 * accepting, reconciling, closing and listing waybills, and sending pending items. Mark
 * registration, reconciliation and closing return DomainResult, while acceptWaybill returns a UUID
 * directly.
 */
package ru.ixlevia.server.egais

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.egais.WaybillOutcome
import ru.ixlevia.domain.egais.WaybillReconciliation

interface EgaisService {
    fun registerMark(c: Connection, tenantId: UUID, documentId: UUID?, raw: String): DomainResult<AlcoholMarkView>
    /**
     * Callers may omit kind and expectedMarks, which default to WAYBILL_IN and an empty set.
     */
    fun acceptWaybill(c: Connection, tenantId: UUID, wbRegId: String, documentId: UUID?, kind: String = "WAYBILL_IN", expectedMarks: Set<String> = emptySet()): UUID
    fun reconcileWaybill(c: Connection, wbRegId: String): DomainResult<WaybillReconciliation>
    fun closeWaybill(c: Connection, wbRegId: String, outcome: WaybillOutcome): DomainResult<WaybillOutcome>
    fun listWaybills(c: Connection): List<WaybillView>
    fun sendPending(c: Connection): Int
}
