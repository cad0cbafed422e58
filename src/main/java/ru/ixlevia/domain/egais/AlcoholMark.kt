package ru.ixlevia.domain.egais

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.value.checkCode

/** Акцизная марка ЕГАИС (PDF417): 68 или 150 знаков, латиница в верхнем регистре и цифры. */
data class AlcoholMark(val value: String) {
    companion object {
        private val LENGTHS = setOf(68, 150)

        /** Длина не из форматов ЕГАИС — отказ `IllegalCharacters`. */
        fun parse(raw: String): DomainResult<AlcoholMark> {
            val text = raw.trim().uppercase()
            // This checks charset, emptiness and the 150 upper limit; a length such as 100 passes
            // here and fails on the next line. Errors carry raw, not the normalized text.
            checkCode("mark", raw, text, LENGTHS.max()) { it in 'A'..'Z' || it in '0'..'9' }?.let { return it.err() }
            if (text.length !in LENGTHS) return DomainError.IllegalCharacters("mark", raw).err()
            return AlcoholMark(text).ok()
        }
    }
}
