package ru.ixlevia.server.identity

import java.sql.Connection
import java.util.UUID

/** Хранилище профиля настройки. Ключ — тенант. */
interface SetupProfiles {
    /**
     * Unlike save, load takes no tenant id, so the tenant it reads depends on the session behind
     * c.
     */
    fun load(c: Connection): SetupAnswers

    /** Сохранить ответы мастера для тенанта. */
    fun save(c: Connection, tenantId: UUID, answers: SetupAnswers)
}
