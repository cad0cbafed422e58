/*
 * Checks the marking and EGAIS rules on plain inputs: parsing marking codes, a code's status
 * lifecycle, the format of excise marks and the reconciliation of a waybill's marks. Results are
 * read with got or refusal, so a result of the other kind fails the test with a
 * ClassCastException.
 */
package ru.ixlevia.domain

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.ixlevia.domain.egais.AlcoholMark
import ru.ixlevia.domain.egais.EgaisRuleError
import ru.ixlevia.domain.egais.EgaisRules
import ru.ixlevia.domain.egais.WaybillOutcome.ACCEPTED
import ru.ixlevia.domain.egais.WaybillOutcome.PARTIALLY_ACCEPTED
import ru.ixlevia.domain.egais.WaybillOutcome.REJECTED
import ru.ixlevia.domain.marking.Cis
import ru.ixlevia.domain.marking.CisLifecycle
import ru.ixlevia.domain.marking.CisStatus.IN_STOCK
import ru.ixlevia.domain.marking.CisStatus.SHIPPED
import ru.ixlevia.domain.marking.MarkingError
import ru.ixlevia.domain.marking.MarkingKind.RECEIVE
import ru.ixlevia.domain.marking.MarkingKind.RETURN
import ru.ixlevia.domain.marking.MarkingKind.SHIP

class MarkingRulesTest {

    @Test
    fun `КИЗ со сканера и в скобках даёт одну идентификацию без криптохвоста`() {
        // The scanner form has the ]d2 prefix and GS-separated tails 91 and 92. The identification
        // keeps only 01 with the 14-digit GTIN and 21 with the serial.
        val scanned = Cis.parse("]d20104600439931256215Ab!cD\u001D91EE06\u001D92dGVzdA==").got
        assertEquals("0104600439931256215Ab!cD", scanned.identification)
        assertEquals("04600439931256", scanned.gtin.value)
        // The bracketed form must parse to an equal Cis, so both entry paths give the same key.
        assertEquals(scanned, Cis.parse("(01)04600439931256(21)5Ab!cD(91)EE06(92)dGVzdA==").got)
    }

    /**
     * Without GS the serial runs to the end, 6 + 6 + 10 = 22 characters against the limit of 20.
     */
    @Test
    fun `неверный GTIN и код без разделителя GS отвергнуты`() {
        // Only the last GTIN digit differs from the valid code, so the check digit fails.
        assertTrue(Cis.parse("0104600439931257215Ab!cD").refusal is DomainError.IllegalCharacters)
        // Без GS криптохвост попадает в серийный номер.
        assertEquals(DomainError.ValueTooLong("serial", 20, 22), Cis.parse("0104600439931256215Ab!cD91EE0692dGVzdA==").refusal)
    }

    @Test
    fun `жизненный цикл КИЗа`() {
        // A code with no status may only be received.
        assertEquals(IN_STOCK, CisLifecycle.apply(null, RECEIVE).got)
        assertEquals(IN_STOCK, CisLifecycle.apply(SHIPPED, RETURN).got)
        // Receiving a code that is already IN_STOCK is refused, and the error names the current
        // status and the kind.
        assertEquals(MarkingError.IllegalTransition(IN_STOCK, RECEIVE), CisLifecycle.apply(IN_STOCK, RECEIVE).refusal)
        assertTrue(CisLifecycle.apply(null, SHIP).refusal is MarkingError.IllegalTransition)
    }

    @Test
    fun `марка ЕГАИС — 68 или 150 знаков латиницы и цифр`() {
        assertEquals("A1".repeat(34), AlcoholMark.parse(" " + "a1".repeat(34)).got.value)
        assertEquals(150, AlcoholMark.parse("9".repeat(150)).got.value.length)
        // 100 is neither allowed length, and that is reported as IllegalCharacters rather than
        // ValueTooLong.
        assertTrue(AlcoholMark.parse("9".repeat(100)).refusal is DomainError.IllegalCharacters)
        // The length is a correct 68 here; the Cyrillic letter alone causes the refusal.
        assertTrue(AlcoholMark.parse("Ж" + "9".repeat(67)).refusal is DomainError.IllegalCharacters)
    }

    @Test
    fun `итог накладной следует сверке, отказ возможен всегда`() {
        // The first set holds the expected marks and the second the scanned ones. Case is folded,
        // so m1 matches M1, M2 is missing and M3 is unexpected.
        val partial = EgaisRules.reconcile(setOf("m1", "M2"), setOf("M1", "M3"))
        assertEquals(listOf(setOf("M1"), setOf("M2"), setOf("M3")), listOf(partial.matched, partial.missing, partial.unexpected))
        assertEquals(PARTIALLY_ACCEPTED, EgaisRules.suggestOutcome(partial))
        assertEquals(EgaisRuleError.OutcomeContradicts(ACCEPTED, PARTIALLY_ACCEPTED), EgaisRules.validateOutcome(partial, ACCEPTED).refusal)
        // REJECTED passes whatever the reconciliation shows.
        assertEquals(REJECTED, EgaisRules.validateOutcome(partial, REJECTED).got)
        val nothing = EgaisRules.reconcile(setOf("M1"), setOf("M9"))
        // PARTIALLY_ACCEPTED needs both a match and a gap, so it fails when nothing matched and
        // when everything matched.
        assertTrue(EgaisRules.validateOutcome(nothing, PARTIALLY_ACCEPTED) is DomainResult.Err)
        val full = EgaisRules.reconcile(setOf("M1"), setOf("M1"))
        assertTrue(EgaisRules.validateOutcome(full, PARTIALLY_ACCEPTED) is DomainResult.Err)
    }
}
