package ru.ixlevia.domain.value

import ru.ixlevia.domain.DomainError

/** Общая проверка кода: пусто, чужие символы, длина; null — код годен. */
internal fun checkCode(field: String, raw: String, text: String, max: Int, allowed: (Char) -> Boolean): DomainError? =
    when {
        // Order matters: a value that is too long and has a bad character reports
        // IllegalCharacters, not ValueTooLong.
        text.isEmpty() -> DomainError.EmptyValue(field)
        !text.all(allowed) -> DomainError.IllegalCharacters(field, raw)
        text.length > max -> DomainError.ValueTooLong(field, max, text.length)
        else -> null
    }

/** Только ASCII-цифры. */
internal fun String.isDigits(): Boolean = isNotEmpty() && all { it in '0'..'9' }

/** Контрольная цифра GS1 (mod 10) — последняя цифра [digits]. */
internal fun gs1CheckDigitValid(digits: String): Boolean {
    // Weights run 3, 1, 3, … starting from the digit left of the check digit. Example:
    // 4006381333931 sums to 89, so the check digit is 1. An empty string would throw on last().
    val sum = digits.dropLast(1).reversed().withIndex()
        .sumOf { (i, c) -> (c - '0') * if (i % 2 == 0) 3 else 1 }
    return (10 - sum % 10) % 10 == digits.last() - '0'
}
