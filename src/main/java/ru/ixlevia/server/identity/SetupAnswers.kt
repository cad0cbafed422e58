package ru.ixlevia.server.identity

/**
 * Профиль настройки тенанта — ответы клиента в мастере онбординга.
 *
 * @property goods id выбранных вкладок мастера (чем торгует склад).
 * @property wizardClosed мастер закрыт.
 * @property skipped шаги, которые клиент пропустил.
 * @property hasCashbox есть ли касса; null — ответа нет.
 * @property hasOneC работает ли с 1С; null — ответа нет.
 */
data class SetupAnswers(
    val goods: Set<String> = emptySet(),
    val hasCashbox: Boolean? = null,
    val hasOneC: Boolean? = null,
    val skipped: Set<String> = emptySet(),
    val warehouseNamed: Boolean = false,
    val wizardClosed: Boolean = false
)
