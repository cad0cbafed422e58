package ru.ixlevia.domain.value

/** GTIN товара: 14 цифр (проверяется при разборе кода маркировки). */
data class Gtin(val value: String)
