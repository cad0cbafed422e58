package ru.ixlevia.server.warehouse

import java.util.UUID

/**
 * Компактная ссылка на ячейку без геометрии.
 */
data class CellRef(
    val id: UUID,
    val warehouseId: UUID,
    val code: String,
    val walkOrder: Int = 0,
    val neighborPrev: String? = null,
    val neighborNext: String? = null,
)
