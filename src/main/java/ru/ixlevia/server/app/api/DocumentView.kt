package ru.ixlevia.server.app.api

/** Документ с результатом сверки. */
data class DocumentView(
    val id: String,
    val type: String,
    val status: String,
    val hasDiscrepancies: Boolean,
    val blind: Boolean = false,
    val lines: List<ReconciledLine>,
    /** Фотофиксация документа. */
    val photos: List<DocumentPhotoView> = emptyList(),
    /** Серийные номера документа. */
    val serials: List<DocumentSerialItem> = emptyList(),
)
