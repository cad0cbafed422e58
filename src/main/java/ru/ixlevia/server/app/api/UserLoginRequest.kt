package ru.ixlevia.server.app.api

/**
 * Holds login input: tenant id, login and raw password, all required strings.
 */
data class UserLoginRequest(val tenantId: String, val login: String, val password: String)
