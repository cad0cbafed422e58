package ru.ixlevia.server.platform

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import org.flywaydb.core.Flyway
import javax.sql.DataSource

/** Database bootstrap helpers. */
object Database {

    /** Fixed name of the runtime role used by the application datasource. */
    const val APP_ROLE = "wms_app"

    /**
     * Run Flyway migrations using the administrative (owner) [admin] datasource.
     * The role's LOGIN password is set separately (see [ensureAppRolePassword]).
     */
    fun migrate(admin: DataSource) {
        val flyway = Flyway.configure()
            .dataSource(admin)
            .locations("classpath:db/migration")
            .load()
        flyway.migrate()
    }

    /**
     * Set (or reset) [APP_ROLE]'s LOGIN password via the admin [admin] datasource. Done as a
     * parameterized `format(...)` + `%L` literal so the password never appears in the SQL text.
     * No-op when [password] is null/empty.
     */
    fun ensureAppRolePassword(admin: DataSource, password: String?) {
        // An empty password counts as absent and leaves the role's current password unchanged.
        if (password.isNullOrEmpty()) return
        admin.connection.use { conn ->
            val sql = conn.prepareStatement("SELECT format('ALTER ROLE %I WITH PASSWORD %L', ?, ?)").use { ps ->
                ps.setString(1, APP_ROLE)
                ps.setString(2, password)
                ps.executeQuery().use { rs ->
                    rs.next()
                    rs.getString(1)
                }
            }
            // ALTER ROLE cannot take bind parameters, so the statement text built and quoted by
            // format() is run as a plain statement.
            conn.createStatement().use { st -> st.execute(sql) }
        }
    }

    /**
     * Build the runtime [APP_ROLE] pooled datasource from [jdbcUrl]. autoCommit is disabled on
     * pooled connections.
     */
    fun appDataSource(jdbcUrl: String, password: String? = null, maxPoolSize: Int = 10): DataSource {
        val cfg = HikariConfig().apply {
            this.jdbcUrl = jdbcUrl
            username = APP_ROLE
            this.password = password
            maximumPoolSize = maxPoolSize
            // With autoCommit off, callers must commit explicitly or their writes are not kept.
            isAutoCommit = false
        }
        return HikariDataSource(cfg)
    }
}
