/*
 * Checks reconciliation of a planned quantity against the actual one, line by line, and an asset
 * audit for one responsible person.
 */
package ru.ixlevia.domain

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.ixlevia.domain.assets.Asset
import ru.ixlevia.domain.assets.AssetAudit
import ru.ixlevia.domain.reconciliation.LineStatus
import ru.ixlevia.domain.reconciliation.Reconciliation
import ru.ixlevia.domain.value.Quantity

class ReconciliationRulesTest {

    @Test
    fun `статус строки, знак дельты, расхождение`() {
        fun check(planned: Long?, actual: Long, status: LineStatus, delta: Long) {
            // A null plan marks an unplanned line. The delta is actual minus plan, so a shortfall
            // is negative.
            val line = Reconciliation.reconcileLine(planned?.let(::Quantity), Quantity(actual))
            assertEquals(status to delta, line.status to line.delta.thousandths, "план $planned, факт $actual")
        }
        check(1000, 1000, LineStatus.MATCHED, 0)
        // Zero against a plan is NOT_SCANNED rather than SHORTAGE.
        check(1000, 0, LineStatus.NOT_SCANNED, -1000)
        check(1000, 400, LineStatus.SHORTAGE, -600)
        check(1000, 1500, LineStatus.SURPLUS, 500)
        check(null, 300, LineStatus.UNPLANNED, 300)
        // An unplanned line with nothing counted is MATCHED, not UNPLANNED.
        check(null, 0, LineStatus.MATCHED, 0)
        val matched = Reconciliation.reconcileLine(Quantity(5), Quantity(5))
        assertFalse(Reconciliation.hasDiscrepancies(listOf(matched)))
        // One UNPLANNED line is enough to report discrepancies.
        assertTrue(Reconciliation.hasDiscrepancies(listOf(matched, Reconciliation.reconcileLine(null, Quantity(1)))))
    }

    @Test
    fun `инвентаризация активов у ответственного`() {
        val book = listOf(Asset("INV-2", "Сканер", "ivan"), Asset("INV-1", "Принтер", "ivan"), Asset("INV-3", "Ноутбук", "petr"))
        // Scanned tags are trimmed and uppercased. INV-3 is on the book but held by petr, so it is
        // foreign. INV-9 is on no book.
        val audit = AssetAudit.reconcile("ivan", book, setOf(" inv-1 ", "INV-3", "INV-9"))
        assertEquals(listOf("INV-1"), audit.present)
        assertEquals(listOf("INV-2"), audit.missing)
        assertEquals(listOf(book[2]), audit.foreign)
        assertEquals(listOf("INV-9"), audit.unknown)
        // The audit is clean once all of ivan's assets are present; here inv-2 matches regardless
        // of case.
        assertTrue(AssetAudit.reconcile("ivan", book, setOf("INV-1", "inv-2")).isClean)
    }
}
