package ru.ixlevia.server.app.api

// Фактические реквизиты партии зерна.

data class GrainBody(
    val lotNumber: String,
    val crop: String,
    val massMilli: Long,
    val sdiz: String? = null,
    val documentId: String? = null,
)
