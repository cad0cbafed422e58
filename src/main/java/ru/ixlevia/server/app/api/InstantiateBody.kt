/*
 * Carries code, warehouse, device and optional planned amounts per line code.
 */
package ru.ixlevia.server.app.api

data class InstantiateBody(
    val code: String,
    val warehouseId: String,
    val deviceId: String,
    /** код строки → план (мили). */
    val planned: Map<String, Long> = emptyMap(),
)
