/*
 * Parses a lot code by trimming only and keeping its case. It accepts any Unicode letter or digit
 * plus space and `-/._`, up to 64 characters.
 */
package ru.ixlevia.domain.value

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Код партии (серии): буквы, цифры, пробел и `-/._`; регистр сохраняется. */
data class LotCode(val value: String) {
    companion object {
        private const val MAX = 64

        fun parse(raw: String): DomainResult<LotCode> {
            val text = raw.trim()
            return checkCode("lot", raw, text, MAX) { it.isLetterOrDigit() || it in " -/._" }?.err()
                ?: LotCode(text).ok()
        }
    }
}
