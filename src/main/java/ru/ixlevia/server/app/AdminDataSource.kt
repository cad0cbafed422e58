package ru.ixlevia.server.app

import javax.sql.DataSource

/**
 * Admin-level DataSource, used for schema migrations and for setting the
 * application role's password on startup.
 */
class AdminDataSource(val delegate: DataSource) : AutoCloseable {
    /** Closes the pool behind [delegate], if it is one; Spring calls it when the context stops. */
    override fun close() {
        (delegate as? AutoCloseable)?.close()
    }
}
