package ru.ixlevia.server.app.wizard

/** Товарная группа мастера: код, название и внешние системы, без которых её не продать. */
data class ТоварнаяГруппа(
    val код: String,
    val название: String,
    val системы: Set<ВнешняяСистема>,
)
