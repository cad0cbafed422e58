package ru.ixlevia.server.warehouse

import java.sql.Date
import java.sql.PreparedStatement
import java.sql.Types

internal fun PreparedStatement.setExpiry(index: Int, iso: String?) {
    if (iso == null) setNull(index, Types.DATE) else setObject(index, Date.valueOf(iso))
}
