/*
 * Each external system pairs a short Latin code with a Russian display name.
 */
package ru.ixlevia.server.app.wizard

/**
 * Внешние информационные системы.
 */
enum class ВнешняяСистема(val код: String, val название: String) {
    ЧЕСТНЫЙ_ЗНАК("TRUE_API", "Честный знак"),
    ЕГАИС("UTM", "ЕГАИС"),
    МЕРКУРИЙ("MERCURY", "Меркурий")
}
