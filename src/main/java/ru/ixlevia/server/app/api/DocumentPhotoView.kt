/*
 * Holds photo metadata, namely a hash, a content type and a productId that may be null.
 */
package ru.ixlevia.server.app.api

data class DocumentPhotoView(
    val id: String,
    val productId: String?,
    val sha256: String,
    val contentType: String,
)
