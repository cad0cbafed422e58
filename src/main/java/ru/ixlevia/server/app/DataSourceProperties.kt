/*
 * Holds the wms.datasource settings that DataSourceConfiguration reads to build the admin and
 * application pools.
 */
package ru.ixlevia.server.app

import org.springframework.boot.context.properties.ConfigurationProperties

/**
 * Only jdbcUrl and adminUser have no defaults.
 */
@ConfigurationProperties(prefix = "wms.datasource")
data class DataSourceProperties(
    val jdbcUrl: String,
    val adminUser: String,
    val adminPassword: String? = null,
    /** Re-asserted on every startup. */
    val appPassword: String? = null,
    val maxPoolSize: Int = 10,
)
