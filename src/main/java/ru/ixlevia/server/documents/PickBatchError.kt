/*
 * Closed set of pick-batch failures, each a DomainError, so callers can match every case
 * exhaustively.
 */
package ru.ixlevia.server.documents

import ru.ixlevia.domain.DomainError

sealed interface PickBatchError : DomainError {
    data class UnknownBatch(val code: String) : PickBatchError
    data object NoDocuments : PickBatchError
    data class AlreadyInBatch(val documentId: String, val batchCode: String) : PickBatchError
}
