package ru.ixlevia.domain.marking

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Операция с кодом маркировки. */
enum class MarkingKind { RECEIVE, SHIP, RETURN, WRITE_OFF }

/** Состояние кода маркировки на складе. */
enum class CisStatus { IN_STOCK, SHIPPED, WRITTEN_OFF }

/** Жизненный цикл КИЗа: какая операция из какого состояния допустима. */
object CisLifecycle {

    /** Новое состояние после [kind]; [current] null — код ещё не известен. */
    fun apply(current: CisStatus?, kind: MarkingKind): DomainResult<CisStatus> {
        // Only these four moves exist: WRITTEN_OFF is terminal, and RECEIVE of a code that is
        // already known is refused.
        val next = when (kind) {
            MarkingKind.RECEIVE -> CisStatus.IN_STOCK.takeIf { current == null }
            MarkingKind.SHIP -> CisStatus.SHIPPED.takeIf { current == CisStatus.IN_STOCK }
            MarkingKind.RETURN -> CisStatus.IN_STOCK.takeIf { current == CisStatus.SHIPPED }
            MarkingKind.WRITE_OFF -> CisStatus.WRITTEN_OFF.takeIf { current == CisStatus.IN_STOCK }
        }
        // Any other pair becomes IllegalTransition, which carries the state before the operation.
        return next?.ok() ?: MarkingError.IllegalTransition(current, kind).err()
    }
}
