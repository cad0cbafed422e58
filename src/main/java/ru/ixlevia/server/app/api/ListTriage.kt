package ru.ixlevia.server.app.api

import ru.ixlevia.domain.document.DocumentStatus
import ru.ixlevia.domain.reconciliation.LineReconciliation
import ru.ixlevia.domain.reconciliation.LineStatus

object ListTriage {
    /** Документ «закончен»: завершён или синхронизирован. */
    fun isFinished(status: DocumentStatus): Boolean =
        status == DocumentStatus.COMPLETED || status == DocumentStatus.SYNCED

    /**
     * Число строк с расхождениями.
     *  - «совпал» — не расхождение;
     *  - «не отсканировано» — расхождение только для законченного документа;
     *  - остальные статусы — всегда расхождение.
     */
    fun discrepancies(lines: List<LineReconciliation>, finished: Boolean): Int =
        lines.count {
            // Any status not listed here counts as a discrepancy, including any LineStatus value
            // added later.
            when (it.status) {
                LineStatus.MATCHED -> false
                // Unscanned lines count only once the document is finished; before that they are
                // not flagged.
                LineStatus.NOT_SCANNED -> finished
                else -> true
            }
        }

    /** Число строк с ненулевым фактическим количеством. */
    fun scanned(lines: List<LineReconciliation>): Int =
        lines.count { !it.actual.isZero() }
}
