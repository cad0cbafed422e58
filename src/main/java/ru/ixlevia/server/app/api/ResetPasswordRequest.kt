package ru.ixlevia.server.app.api

/** Запрос сброса пароля; пароль необязателен, поэтому запрос может быть пустым. */
data class ResetPasswordRequest(val password: String? = null)
