package ru.ixlevia.server.warehouse

/**
 * Приёмка на стороне назначения: принятые строки и недостача.
 */
data class TransitAcceptance(
    val accepted: List<TransitLine>,
    val shortage: List<TransitLine>,
)
