/*
 * Lists document failures as one sealed DomainError hierarchy, so an exhaustive when must handle
 * each case.
 */
package ru.ixlevia.server.documents

import java.util.UUID

import ru.ixlevia.domain.DomainError

sealed interface DocumentError : DomainError {
    data class WrongDocumentType(
        val type: String,
    ) : DocumentError

    data class DocumentNotEditable(
        val status: String,
    ) : DocumentError

    data object DocumentNotFound : DocumentError

    /**
     * Carries the id of the device named in the conflict.
     */
    data class LineClaimedByOther(
        val deviceId: UUID,
    ) : DocumentError

    data object ProductNotFound : DocumentError

    /** Строка документа без плана. */
    data class PlannedLinesRequired(
        val type: String,
    ) : DocumentError

    /**
     * Product id is kept as a String here, unlike the UUID elsewhere.
     */
    data class NonPositivePlanned(
        val productId: String,
        val plannedMilli: Long,
    ) : DocumentError
}
