/*
 * Holds marketplace, external, warehouse and device ids; planned defaults to an empty map.
 */
package ru.ixlevia.server.app.api

data class MarketplaceBody(val marketplace: String, val externalId: String, val warehouseId: String, val deviceId: String, val planned: Map<String, Long> = emptyMap())
