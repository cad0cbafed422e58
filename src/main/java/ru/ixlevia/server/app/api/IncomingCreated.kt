package ru.ixlevia.server.app.api

/** Результат: код, секрет и строка сопряжения. */
data class IncomingCreated(val code: String, val secret: String, val pairing: String)
