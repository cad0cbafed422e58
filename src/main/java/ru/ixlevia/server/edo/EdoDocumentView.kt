/*
 * Immutable view of one document's ЭДО kind and status for callers.
 */
package ru.ixlevia.server.edo

import java.util.UUID

data class EdoDocumentView(
    val documentId: UUID,
    val kind: String,
    val status: String,
)
