package ru.ixlevia.server.identity

import java.util.UUID

/** Учётные данные субъекта: идентификатор и хеш секрета (может отсутствовать). */
data class Credentials(val subjectId: UUID, val secretHash: String?)
