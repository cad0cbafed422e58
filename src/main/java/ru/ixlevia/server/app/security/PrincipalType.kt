package ru.ixlevia.server.app.security

/** Тип аутентифицированного субъекта. */
enum class PrincipalType { DEVICE, USER, INTEGRATION }
