package ru.ixlevia.server.app.onboarding

/** Результат переноса: исход и перенесённые коды. */
data class Перенос(
    val исход: Исход,
    val коды: List<String> = emptyList(),
)
