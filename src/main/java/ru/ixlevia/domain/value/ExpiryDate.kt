/*
 * Wraps a LocalDate as an expiry date ordered by that date. parse trims the text, rejects it if
 * empty, and requires the exact four-two-two digit shape before LocalDate.parse. Dates that do not
 * exist fail as illegal characters.
 */
package ru.ixlevia.domain.value

import java.time.LocalDate

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Срок годности; упорядочен по дате (для FEFO). */
data class ExpiryDate(private val date: LocalDate) : Comparable<ExpiryDate> {

    /** Дата в ISO: `yyyy-MM-dd`. */
    val iso: String get() = date.toString()

    override fun compareTo(other: ExpiryDate): Int = date.compareTo(other.date)

    companion object {
        private val ISO = Regex("""\d{4}-\d{2}-\d{2}""")

        /** Разбор `yyyy-MM-dd`; несуществующая дата — отказ. */
        fun parse(raw: String): DomainResult<ExpiryDate> {
            val text = raw.trim()
            if (text.isEmpty()) return DomainError.EmptyValue("expiry").err()
            // runCatching turns the exception from an impossible date such as 2023-02-30 into
            // null, which then falls to the error branch.
            val date = text.takeIf { ISO.matches(it) }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: return DomainError.IllegalCharacters("expiry", raw).err()
            return ExpiryDate(date).ok()
        }
    }
}
