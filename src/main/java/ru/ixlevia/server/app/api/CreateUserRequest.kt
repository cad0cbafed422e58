/*
 * Carries a new user's login plus a password that defaults to null when omitted.
 */
package ru.ixlevia.server.app.api

data class CreateUserRequest(val login: String, val password: String? = null)
