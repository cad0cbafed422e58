/*
 * Keeps the embedded PostgreSQL cluster together with its admin and application data sources, so
 * closing this object stops the cluster.
 */
package ru.ixlevia.server.app

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import javax.sql.DataSource

/** [AutoCloseable]-обёртка над встроенным кластером: [close] останавливает его. */
class EmbeddedRuntime(
    private val postgres: EmbeddedPostgres,
    val admin: DataSource,
    val app: DataSource,
) : AutoCloseable {
    override fun close() {
        postgres.close()
    }
}
