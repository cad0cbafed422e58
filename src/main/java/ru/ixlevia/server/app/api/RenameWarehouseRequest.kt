/*
 * Holds the single name string given for renaming a warehouse.
 */
package ru.ixlevia.server.app.api

data class RenameWarehouseRequest(val name: String)
