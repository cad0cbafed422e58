package ru.ixlevia.server.integration

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Шифрование секретов интеграции: AES-256-GCM, то есть и секретность, и проверка целости.
 *
 * Ключ AES выводится из исходного материала и назначения ([НАЗНАЧЕНИЕ_ПО_УМОЛЧАНИЮ]) по схеме
 * HKDF на HMAC-SHA256, так что из одного исходника для разных назначений получаются разные ключи.
 */
class SecretBox(keyMaterial: String, purpose: String = НАЗНАЧЕНИЕ_ПО_УМОЛЧАНИЮ) {

    private val ключ: SecretKeySpec = SecretKeySpec(
        вывести(keyMaterial.toByteArray(Charsets.UTF_8), purpose), "AES"
    )
    private val случай = SecureRandom()

    /** Запечатать значение. Формат результата — вектор ‖ шифротекст ‖ тег; разбирает его [open]. */
    fun seal(plain: String): ByteArray {
        // Each call draws a fresh random 12-byte vector, since GCM must not reuse a vector under
        // one key. The vector travels in front of the ciphertext.
        val вектор = ByteArray(ДЛИНА_ВЕКТОРА).also { случай.nextBytes(it) }
        val шифр = Cipher.getInstance("AES/GCM/NoPadding")
        шифр.init(Cipher.ENCRYPT_MODE, ключ, GCMParameterSpec(ДЛИНА_ТЕГА, вектор))
        // doFinal appends the 16-byte tag, so sealing "abc" gives 12 + 3 + 16 = 31 bytes.
        return вектор + шифр.doFinal(plain.toByteArray(Charsets.UTF_8))
    }

    /** Распечатать значение. Подмена или чужой ключ не расшифровывается, а падает ошибкой. */
    fun open(sealed: ByteArray): String {
        // Only the vector length is checked here. A value with no room for the tag, or with a
        // wrong tag, fails in doFinal.
        require(sealed.size > ДЛИНА_ВЕКТОРА) { "запечатанное значение короче, чем вектор" }
        val шифр = Cipher.getInstance("AES/GCM/NoPadding")
        шифр.init(Cipher.DECRYPT_MODE, ключ, GCMParameterSpec(ДЛИНА_ТЕГА, sealed, 0, ДЛИНА_ВЕКТОРА))
        return шифр.doFinal(sealed, ДЛИНА_ВЕКТОРА, sealed.size - ДЛИНА_ВЕКТОРА).toString(Charsets.UTF_8)
    }

    /**
     * Вывод ключа назначения — HKDF (RFC 5869) за один блок с нулевой солью длиной в хеш:
     * ключа AES нужно ровно столько.
     */
    private fun вывести(секрет: ByteArray, назначение: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        // Этап 1 — извлечение: псевдослучайный ключ из секрета.
        val prk = mac.doFinal(секрет)
        // Этап 2 — раскрытие: первый блок от назначения и номера блока (единица).
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(назначение.toByteArray(Charsets.UTF_8))
        // The single byte 0x01 is the block counter. One HMAC-SHA256 block gives 32 bytes, which
        // is exactly an AES-256 key.
        mac.update(1)
        return mac.doFinal()
    }

    private companion object {
        const val НАЗНАЧЕНИЕ_ПО_УМОЛЧАНИЮ = "wms.endpoint.secret.v1"
        const val ДЛИНА_ВЕКТОРА = 12
        const val ДЛИНА_ТЕГА = 128
    }
}
