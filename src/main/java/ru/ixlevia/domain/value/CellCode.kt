/*
 * Trims and upper-cases a cell code, so lowercase input passes. checkCode then rejects empty text,
 * characters other than A–Z, digits and `-._`, and lengths over 32, in that order.
 */
package ru.ixlevia.domain.value

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Код ячейки вида `A-01`: латиница в верхнем регистре, цифры, `-._`. */
data class CellCode(val value: String) {
    companion object {
        private const val MAX = 32

        fun parse(raw: String): DomainResult<CellCode> {
            val text = raw.trim().uppercase()
            return checkCode("cell", raw, text, MAX) { it in 'A'..'Z' || it in '0'..'9' || it in "-._" }?.err()
                ?: CellCode(text).ok()
        }
    }
}
