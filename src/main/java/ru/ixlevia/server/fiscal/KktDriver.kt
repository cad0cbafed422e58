package ru.ixlevia.server.fiscal

import java.util.UUID

/**
 * Драйвер ККТ для фискализации: [SandboxKktDriver] без оборудования или облачная ККТ по HTTP ([HttpKktDriver]).
 */
interface KktDriver {
    /** Фискализировать документ; вернуть фискальный признак (ФП). */
    fun fiscalize(documentId: UUID, payload: String): String
}
