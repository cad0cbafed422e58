package ru.ixlevia.domain.value

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** SSCC паллеты: 18 цифр с контрольной цифрой GS1, без AI `00`. */
data class Sscc(val value: String) {
    companion object {
        private const val LENGTH = 18

        /** Принимает `(00)…` и 20 цифр с ведущим `00`; неверная длина или контрольная цифра — отказ. */
        fun parse(raw: String): DomainResult<Sscc> {
            val text = raw.trim().let {
                when {
                    it.startsWith("(00)") -> it.drop(4)
                    // Twenty digits that start with "00" lose the AI; eighteen digits that start
                    // with "00" stay as they are.
                    it.length == LENGTH + 2 && it.startsWith("00") -> it.drop(2)
                    else -> it
                }
            }
            // This runs after stripping, so "(00)" on its own reports EmptyValue.
            checkCode("sscc", raw, text, LENGTH) { it in '0'..'9' }?.let { return it.err() }
            // Strings shorter than 18 digits pass checkCode and are refused here.
            if (text.length != LENGTH || !gs1CheckDigitValid(text)) {
                return DomainError.IllegalCharacters("sscc", raw).err()
            }
            return Sscc(text).ok()
        }
    }
}
