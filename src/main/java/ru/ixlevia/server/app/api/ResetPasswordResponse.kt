package ru.ixlevia.server.app.api

/** Ответ сброса пароля: идентификатор и новый пароль. */
data class ResetPasswordResponse(
    val id: String,
    val password: String,
)
