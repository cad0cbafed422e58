/*
 * Response payload holding a warehouse's id, code and name as strings.
 */
package ru.ixlevia.server.app.api

data class WarehouseResponse(val id: String, val code: String, val name: String)
