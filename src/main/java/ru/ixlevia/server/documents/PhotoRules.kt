package ru.ixlevia.server.documents

import java.security.MessageDigest

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/**
 * Правила фотофакта как чистые функции: тип, размер,
 * согласованность с объявленным sha256.
 */
object PhotoRules {

    val ALLOWED = setOf("image/jpeg", "image/png", "image/webp")
    /**
     * 10 MiB is 10,485,760 bytes; a payload of exactly this size is accepted.
     */
    const val MAX_BYTES = 10 * 1024 * 1024

    /** Нормализует Content-Type: нижний регистр, без параметров (`image/jpeg; charset=…`). */
    fun normalizeContentType(raw: String): String =
        raw.trim().lowercase().substringBefore(';').trim()
            .ifBlank { "image/jpeg" }

    /** SHA-256 присланных байтов в hex. */
    fun digestOf(payload: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(payload)
            .joinToString("") { "%02x".format(it) }

    /**
     * Проверяет заявленный фотофакт и (если байты пришли) его содержимое.
     * Возвращает нормализованный Content-Type для хранения.
     */
    fun check(
        sha256: String,
        contentType: String,
        payload: ByteArray?,
    ): DomainResult<String> {
        val digest = sha256.trim().lowercase()
        if (digest.length != 64 || digest.any { it !in '0'..'9' && it !in 'a'..'f' })
            return err(DomainError.IllegalCharacters("sha256", sha256))
        // A blank Content-Type becomes "image/jpeg" and so passes.
        val type = normalizeContentType(contentType)
        if (type !in ALLOWED)
            return err(DomainError.IllegalCharacters("contentType", contentType))
        // A null payload checks only the declared hash and type; an empty array is rejected
        // instead.
        if (payload != null) {
            if (payload.isEmpty()) return err(DomainError.EmptyValue("payload"))
            if (payload.size > MAX_BYTES)
                return err(DomainError.ValueTooLong("payload", MAX_BYTES, payload.size))
            // Both sides are lowercase hex, since digestOf formats each byte as "%02x" and the
            // declared value was lowercased, so a differently cased but equal hash still matches.
            if (digestOf(payload) != digest)
                return err(DomainError.IllegalCharacters("sha256", sha256))
        }
        return ok(type)
    }
}
