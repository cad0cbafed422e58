/*
 * Describes one document attachment, optionally tied to a product, without its bytes.
 */
package ru.ixlevia.server.documents

import java.util.UUID

data class DocumentAttachmentView(
    val id: UUID,
    val documentId: UUID,
    val productId: UUID?,
    val kind: String,
    val sha256: String,
    val contentType: String,
)
