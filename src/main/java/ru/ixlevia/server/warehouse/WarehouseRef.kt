package ru.ixlevia.server.warehouse

import java.util.UUID

/** Ссылка на склад: id, код и название. */
data class WarehouseRef(val id: UUID, val code: String, val name: String)
