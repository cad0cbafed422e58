/*
 * Reports deployment mode and public URL; accepted login kinds and pairing hint fall back to fixed
 * defaults.
 */
package ru.ixlevia.server.app.api

data class DeploymentMetaResponse(
    val mode: String,
    val publicUrl: String,
    val loginAccepts: List<String> = listOf("code", "uuid"),
    val pairing: String = "Код организации с панели или из письма о подключении",
)
