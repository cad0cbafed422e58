package ru.ixlevia.server.documents

import java.time.Instant
import java.util.UUID
import ru.ixlevia.domain.document.DocumentStatus
import ru.ixlevia.domain.document.DocumentType

/** Short view of a document for listing. */
data class DocumentSummary(
    val id: UUID,
    val type: DocumentType,
    val status: DocumentStatus,
    val warehouseId: UUID,
    val version: Long,
    val destWarehouseId: UUID? = null,
    val blind: Boolean = false,
    val requireCell: Boolean = false,
    val sourceRef: String? = null,
    /** Reason given for the document, if any. */
    val reason: String? = null,
    /** When the document last changed. */
    val updatedAt: Instant? = null,
    /** Price in thousandths. */
    val priceMilli: Long? = null,
    /** Code of the pick batch the document belongs to. */
    val pickBatchCode: String? = null,
    /** Slot in the cart that carries the document. */
    val cartSlot: String? = null,
)
