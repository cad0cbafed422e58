package ru.ixlevia.server.identity

import java.util.UUID

/** Reference to a user. */
data class UserRef(
    val id: UUID,
    val login: String,
    val role: String,
    val active: Boolean,
)
