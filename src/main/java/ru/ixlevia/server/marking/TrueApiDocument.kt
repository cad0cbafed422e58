/*
 * Bundles the marking kind, code identification and nullable documentId passed to TrueApi.submit.
 */
package ru.ixlevia.server.marking

import java.util.UUID

import ru.ixlevia.domain.marking.MarkingKind

data class TrueApiDocument(
    val kind: MarkingKind,
    val identification: String,
    val documentId: UUID?,
)
