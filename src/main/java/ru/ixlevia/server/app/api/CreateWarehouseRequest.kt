/*
 * Holds just the code and display name needed to create a warehouse.
 */
package ru.ixlevia.server.app.api

data class CreateWarehouseRequest(val code: String, val name: String)
