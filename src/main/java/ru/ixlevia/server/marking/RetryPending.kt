package ru.ixlevia.server.marking

import java.util.UUID

import ru.ixlevia.domain.marking.MarkingKind

/** Событие маркировки, ожидающее повторной отправки в True API. */
data class Pending(
    val eventId: UUID,
    val kind: MarkingKind,
    val identification: String,
    val documentId: UUID?,
)
