/*
 * Holds a cell's id and code, its walk order (default 0) and optional previous and next neighbors.
 */
package ru.ixlevia.server.app.api

data class CellResponse(
    val id: String,
    val code: String,
    val walkOrder: Int = 0,
    val neighborPrev: String? = null,
    val neighborNext: String? = null,
)
