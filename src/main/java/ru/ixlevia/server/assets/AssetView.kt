/*
 * One asset row as returned by register, transfer and list.
 */
package ru.ixlevia.server.assets

import java.util.UUID

data class AssetView(val id: UUID, val inventoryNumber: String, val name: String, val custodianId: UUID)
