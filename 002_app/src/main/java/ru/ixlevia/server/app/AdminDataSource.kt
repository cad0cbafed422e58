package ru.ixlevia.server.app

import javax.sql.DataSource

/**
 * Admin-level DataSource, used for schema migrations and for setting the
 * application role's password on startup.
 */
class AdminDataSource(val delegate: DataSource)
