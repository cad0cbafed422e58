/*
 * Returns the created user's id, login, role, active flag and password together.
 */
package ru.ixlevia.server.app.api

data class CreateUserResponse(val id: String, val login: String, val role: String, val active: Boolean, val password: String)
