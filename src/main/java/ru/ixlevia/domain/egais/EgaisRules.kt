package ru.ixlevia.domain.egais

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Сверка марок накладной: совпали, не отсканированы, лишние. */
data class WaybillReconciliation(val matched: Set<String>, val missing: Set<String>, val unexpected: Set<String>) {
    val isComplete: Boolean get() = missing.isEmpty() && unexpected.isEmpty()
}

/** Итог приёмки накладной ЕГАИС. */
enum class WaybillOutcome { ACCEPTED, PARTIALLY_ACCEPTED, REJECTED }

/** Отказы правил ЕГАИС. */
sealed interface EgaisRuleError : DomainError {
    /** Итог [outcome] противоречит сверке; по ней следует [suggested]. */
    data class OutcomeContradicts(val outcome: WaybillOutcome, val suggested: WaybillOutcome) : EgaisRuleError
}

/** Правила приёмки накладной ЕГАИС по маркам. */
object EgaisRules {

    /** Марки сравниваются так, как их хранит [AlcoholMark]: без пробелов по краям, в верхнем регистре. */
    fun reconcile(expected: Set<String>, scanned: Set<String>): WaybillReconciliation {
        // Both sides are normalized, so " ab " and "AB" count as one mark.
        val want = expected.mapTo(HashSet()) { it.trim().uppercase() }
        val got = scanned.mapTo(HashSet()) { it.trim().uppercase() }
        // Example: expected {A, B} and scanned {B, C} give matched {B}, missing {A}, unexpected
        // {C}.
        return WaybillReconciliation(want intersect got, want - got, got - want)
    }

    /** Всё сошлось — принять; ничего не совпало — отказ; иначе — частично. */
    fun suggestOutcome(r: WaybillReconciliation): WaybillOutcome = when {
        // Checked before the empty-match case, so an empty waybill with no scans counts as
        // ACCEPTED.
        r.isComplete -> WaybillOutcome.ACCEPTED
        r.matched.isEmpty() -> WaybillOutcome.REJECTED
        else -> WaybillOutcome.PARTIALLY_ACCEPTED
    }

    /** Отказаться можно всегда; иначе итог должен совпасть с подсказанным. */
    fun validateOutcome(r: WaybillReconciliation, outcome: WaybillOutcome): DomainResult<WaybillOutcome> {
        val suggested = suggestOutcome(r)
        // REJECTED always passes. ACCEPTED with any gap is refused, and so is PARTIALLY_ACCEPTED
        // on a complete reconciliation.
        return if (outcome == WaybillOutcome.REJECTED || outcome == suggested) ok(outcome)
        else err(EgaisRuleError.OutcomeContradicts(outcome, suggested))
    }
}
