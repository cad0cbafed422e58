package ru.ixlevia.server.app

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import javax.sql.DataSource
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.context.annotation.Profile
import ru.ixlevia.server.platform.Database

/**
 * Two DataSources, one config surface:
 *  - [AdminDataSource] - runs migrations and re-asserts the application
 *    role's password.
 *  - [DataSource] (`applicationDataSource`, @Primary) - the app pool.
 *
 * Migrate-first on startup: if the migration step fails, bean creation
 * aborts and the context never starts.
 */
@Configuration
@Profile("!dev")
@EnableConfigurationProperties(DataSourceProperties::class)
class DataSourceConfiguration(private val properties: DataSourceProperties) {

    @Bean
    fun adminDataSource(): AdminDataSource {
        // Two connections are enough for the migrate and password steps run right below.
        val admin = HikariDataSource(HikariConfig().apply {
            jdbcUrl = properties.jdbcUrl
            username = properties.adminUser
            password = properties.adminPassword
            maximumPoolSize = 2
        })
        // On failure the pool is closed before rethrowing. The bean was never returned, so Spring
        // would not close it.
        try {
            // Migration runs before the password step, and both finish before the bean exists.
            Database.migrate(admin)
            Database.ensureAppRolePassword(admin, properties.appPassword)
        } catch (e: Exception) {
            admin.close()
            throw e
        }
        return AdminDataSource(admin)
    }

    // Depends on the admin bean so migrations have run before the app pool is built.
    @Bean("applicationDataSource")
    @Primary
    fun applicationDataSource(admin: AdminDataSource): DataSource =
        Database.appDataSource(properties.jdbcUrl, properties.appPassword, properties.maxPoolSize)
}
