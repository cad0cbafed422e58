/*
 * Turns scanned GS1 DataMatrix text into a marking code. parse strips the `]d2` prefix and splits
 * the application identifiers with either the bracketed or the plain reader. It then rejects
 * unknown identifiers, checks the GTIN's length and check digit and the serial's characters and
 * length, and rebuilds identification from 01 and 21 alone.
 */
package ru.ixlevia.domain.marking

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.value.Gtin
import ru.ixlevia.domain.value.checkCode
import ru.ixlevia.domain.value.gs1CheckDigitValid
import ru.ixlevia.domain.value.isDigits

/** Код маркировки (КИЗ): [identification] = `01` + GTIN + `21` + серийный номер, без криптохвоста. */
data class Cis(val identification: String, val gtin: Gtin, val serial: String) {

    companion object {
        private const val GS = '\u001D'
        private const val SERIAL_MAX = 20
        /**
         * Any identifier outside this set fails the whole code; 91, 92 and 93 are accepted but not
         * kept.
         */
        private val KNOWN_AI = setOf("01", "21", "91", "92", "93")
        /**
         * Each match is one two-digit identifier in parentheses followed by everything up to the
         * next opening parenthesis.
         */
        private val BRACKETED = Regex("""\((\d{2})\)([^(]*)""")

        /** Символы GS1 CSET 82, допустимые в серийном номере. */
        private const val CSET82 = "!\"%&'()*+,-./:;<=>?_"

        /**
         * Разбор текста GS1 DataMatrix: необязательный префикс `]d2`, AI в скобках `(01)…(21)…`
         * или подряд с разделителем GS после полей переменной длины. AI 91/92/93 отбрасываются.
         */
        fun parse(raw: String): DomainResult<Cis> {
            val text = raw.trim().removePrefix("]d2")
            if (text.isEmpty()) return DomainError.EmptyValue("cis").err()
            val fields = (if (text.startsWith("(")) bracketed(text) else plain(text))
                ?.takeIf { KNOWN_AI.containsAll(it.keys) }
                ?: return DomainError.IllegalCharacters("cis", raw).err()
            val gtin = fields["01"]?.takeIf { it.length == 14 && it.isDigits() && gs1CheckDigitValid(it) }
                ?: return DomainError.IllegalCharacters("gtin", raw).err()
            // A missing 21 gives an empty serial, which checkCode rejects as EmptyValue.
            val serial = fields["21"].orEmpty()
            val badSerial = checkCode("serial", serial, serial, SERIAL_MAX) {
                it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in CSET82
            }
            if (badSerial != null) return badSerial.err()
            return Cis("01${gtin}21$serial", Gtin(gtin), serial).ok()
        }

        /** `(AI)значение…` — значение до следующей скобки. */
        private fun bracketed(text: String): Map<String, String>? {
            val parts = BRACKETED.findAll(text).toList()
            // Characters no match covers, such as text before the first parenthesis, make the
            // lengths differ, and the parse fails.
            if (parts.sumOf { it.value.length } != text.length) return null
            return parts.associate { it.groupValues[1] to it.groupValues[2] }
        }

        /** AI подряд: у 01 — 14 знаков, остальные — до GS или конца. */
        private fun plain(text: String): Map<String, String>? {
            val fields = mutableMapOf<String, String>()
            var i = 0
            while (i < text.length) {
                // GS separators are skipped wherever they appear, including at the start.
                if (text[i] == GS) { i++; continue }
                if (i + 2 > text.length) return null
                val ai = text.substring(i, i + 2)
                i += 2
                // 01 is fixed at 14 characters, so it needs no GS after it; other fields end at
                // the next GS. Example: `01` plus 14 digits, then `21ABC`, GS, `91XY` gives 01, 21
                // → ABC and 91 → XY.
                val end = if (ai == "01") i + 14 else text.indexOf(GS, i).takeIf { it >= 0 } ?: text.length
                // A 01 field shorter than 14 characters runs past the end, and the whole parse
                // fails.
                if (end > text.length) return null
                fields[ai] = text.substring(i, end)
                i = end
            }
            return fields
        }
    }
}
