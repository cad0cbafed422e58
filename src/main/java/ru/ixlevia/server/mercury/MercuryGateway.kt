package ru.ixlevia.server.mercury

/**
 * Implementations may throw; the HTTP one does on non-2xx.
 */
interface MercuryGateway {
    /** Гасит ВСД во внешней системе МЕРКУРИЙ; возвращает подтверждение. */
    fun utilize(vsdUuid: String): String
}
