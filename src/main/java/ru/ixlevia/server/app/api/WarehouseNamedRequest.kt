package ru.ixlevia.server.app.api

/**
 * `named` defaults to true when the request leaves it out.
 */
data class WarehouseNamedRequest(val named: Boolean = true)
