/*
 * Binds wms.security settings. jwtSecret has no default and must be set, while
 * tokenLifetimeMinutes defaults to 720.
 */
package ru.ixlevia.server.app.security

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "wms.security")
data class SecurityProperties(
    val jwtSecret: String,
    val tokenLifetimeMinutes: Long = 720,
    /** Ключ данных; по умолчанию пуст. */
    val dataKey: String = "",
)
