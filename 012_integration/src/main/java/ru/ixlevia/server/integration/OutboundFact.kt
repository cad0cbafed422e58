package ru.ixlevia.server.integration

/**
 * Исходящий факт: строки, коды и серийные номера.
 */
data class OutboundFact(
    val lines: List<FactLine> = emptyList(),
    val codes: List<FactCode> = emptyList(),
    val serials: List<FactSerial> = emptyList(),
)
