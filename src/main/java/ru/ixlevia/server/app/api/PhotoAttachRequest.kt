/*
 * Describes a photo to attach: a required sha256, an optional productId and base64 payload, and a
 * JPEG content type by default.
 */
package ru.ixlevia.server.app.api

data class PhotoAttachRequest(
    val sha256: String,
    val productId: String? = null,
    val contentType: String = "image/jpeg",
    /** Байты фото, base64. */
    val payloadBase64: String? = null
)
