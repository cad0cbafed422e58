package ru.ixlevia.server.app.api

/** Создание ячейки. walkOrder — порядок обхода (по умолчанию 0). */
data class CreateCellRequest(val code: String, val walkOrder: Int = 0)
