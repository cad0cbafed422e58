package ru.ixlevia.domain.document

/** Статус документа; [editable] — строки ещё можно менять. */
enum class DocumentStatus(val editable: Boolean) {
    NEW(true),
    IN_PROGRESS(true),
    COMPLETED(false),
    SYNCED(false);

    /** Разрешён ли переход в [target]. */
    fun canMoveTo(target: DocumentStatus): Boolean = when (this) {
        // NEW may skip IN_PROGRESS, no status moves back, and SYNCED is terminal.
        NEW -> target == IN_PROGRESS || target == COMPLETED
        IN_PROGRESS -> target == COMPLETED
        COMPLETED -> target == SYNCED
        SYNCED -> false
    }
}
