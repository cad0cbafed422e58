/*
 * Request body for asset registration; AssetController parses custodianId as a UUID.
 */
package ru.ixlevia.server.app.api

data class AssetBody(val inventoryNumber: String, val name: String, val custodianId: String)
