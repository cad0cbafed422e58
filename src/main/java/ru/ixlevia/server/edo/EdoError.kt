package ru.ixlevia.server.edo

import java.util.UUID

import ru.ixlevia.domain.DomainError

/**
 * Errors that EdoService operations return through DomainResult.
 */
sealed interface EdoError : DomainError {
    /** Документ [documentId] к подписанию не готовили. */
    data class NotPrepared(val documentId: UUID) : EdoError
}
