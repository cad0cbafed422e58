package ru.ixlevia.server.fiscal

import java.util.UUID

/** Песочница ККТ: «фискализация» без реального оборудования/ОФД. */
class SandboxKktDriver : KktDriver {
    /** Все «пробитые» чеки (по documentId). */
    val receipts = mutableListOf<UUID>()

    override fun fiscalize(documentId: UUID, payload: String): String {
        // A repeated documentId is appended again; the list is never deduplicated.
        receipts += documentId
        return "TEST-FN-$documentId"   // детерминировано от документа — отладочное значение
    }
}
