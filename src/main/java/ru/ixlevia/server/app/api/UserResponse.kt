package ru.ixlevia.server.app.api

/**
 * The user view that `UserController` fills; `id` holds the UUID as text.
 */
data class UserResponse(val id: String, val login: String, val role: String, val active: Boolean)
