package ru.ixlevia.domain.reconciliation

import ru.ixlevia.domain.value.Quantity

/** Итог сверки строки «план / факт». */
enum class LineStatus { MATCHED, NOT_SCANNED, SHORTAGE, SURPLUS, UNPLANNED }

/** Сверенная строка: [delta] = факт − план. */
data class LineReconciliation(val status: LineStatus, val delta: Quantity, val actual: Quantity)

/** Сверка строк документа с планом. */
object Reconciliation {

    /** Нет плана (null или ноль) и нет факта — совпадение; факт без плана — UNPLANNED. */
    fun reconcileLine(planned: Quantity?, actual: Quantity): LineReconciliation {
        val plan = planned ?: Quantity.ZERO
        val status = when {
            // A zero plan is treated the same as no plan.
            plan.isZero() -> if (actual.isZero()) LineStatus.MATCHED else LineStatus.UNPLANNED
            // A planned line with no fact is NOT_SCANNED, not SHORTAGE.
            actual.isZero() -> LineStatus.NOT_SCANNED
            actual.thousandths < plan.thousandths -> LineStatus.SHORTAGE
            actual.thousandths > plan.thousandths -> LineStatus.SURPLUS
            else -> LineStatus.MATCHED
        }
        // Example: plan 5000 and actual 3000 give SHORTAGE with delta −2000.
        return LineReconciliation(status, actual - plan, actual)
    }

    /**
     * UNPLANNED and NOT_SCANNED count as discrepancies too.
     */
    fun hasDiscrepancies(lines: List<LineReconciliation>): Boolean = lines.any { it.status != LineStatus.MATCHED }
}
