package ru.ixlevia.server.app.api

/** Отбор: одна номенклатура и количество в тысячных долях. */
data class RecordPickRequest(val productId: String, val quantityMilli: Long)
