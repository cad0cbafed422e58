package ru.ixlevia.server.app.api

/** Ответы на первые вопросы мастера. */
data class SetupAnswersRequest(
    val goods: List<String> = emptyList(),
    val hasCashbox: Boolean? = null,
    val hasOneC: Boolean? = null,
)
