package ru.ixlevia.domain.marking

import ru.ixlevia.domain.DomainError

/** Отказы маркировки. */
sealed interface MarkingError : DomainError {
    /** Код уже заведён. */
    data class DuplicateCis(val identification: String) : MarkingError

    /** Операция [kind] недопустима из состояния [from]. */
    data class IllegalTransition(val from: CisStatus?, val kind: MarkingKind) : MarkingError
}
