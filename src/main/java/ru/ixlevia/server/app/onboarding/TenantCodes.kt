package ru.ixlevia.server.app.onboarding

import java.security.SecureRandom

/**
 * Код организации: выдаётся системой ([generate]) или вводится вручную ([normalize]/[acceptable]).
 *
 * Алфавит ([alphabet]) исключает визуально похожие символы (`0`/`o`, `1`/`l`/`i`).
 */
object TenantCodes {

    private val alphabet = "abcdefghjkmnpqrstuvwxyz23456789".toCharArray() // без i l o 0 1
    private val random = SecureRandom()
    private val pattern = Regex("^[a-z0-9][a-z0-9-]{1,31}\$")

    /**
     * Eight characters from the 31-symbol alphabet give about 8.5·10^11 codes, and every generated
     * code fits [pattern].
     */
    fun generate(): String =
        CharArray(8) { alphabet[random.nextInt(alphabet.size)] }.concatToString()

    fun normalize(raw: String): String = raw.trim().lowercase()

    /** Код после нормализации: строчные латинские буквы, цифры и дефис, 2–32 символа, не с дефиса. */
    fun acceptable(raw: String): Boolean =
        pattern.matches(normalize(raw))
}
