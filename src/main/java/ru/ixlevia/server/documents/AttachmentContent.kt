package ru.ixlevia.server.documents

/** Вложение целиком. */
data class AttachmentContent(
    val bytes: ByteArray,
    val contentType: String,
    val sha256: String,
) {
    // Равенство и хеш только по sha256 содержимого.
    override fun equals(other: Any?): Boolean =
        this === other || other is AttachmentContent && sha256 == other.sha256

    override fun hashCode(): Int = sha256.hashCode()
}
