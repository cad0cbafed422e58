package ru.ixlevia.server.marketplace

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult

interface MarketplaceService {

    /**
     * Ingest an external order from a marketplace. Idempotent on
     * [marketplace] + [externalId]: a repeat call returns the existing link. Otherwise it creates an
     * internal PICKING task from the given [planned] demand and records the marketplace link.
     */
    fun ingest(
        c: Connection,
        tenantId: UUID,
        marketplace: String,
        externalId: String,
        warehouseId: UUID,
        deviceId: UUID,
        planned: Map<UUID, Long>,
    ): DomainResult<MarketplaceOrderView>

    /** Mark the marketplace order linked to [documentId] as shipped. */
    fun complete(c: Connection, documentId: UUID)

    /**
     * Returns every stored link across marketplaces, ordered by external id; an empty table gives
     * an empty list.
     */
    fun list(c: Connection): List<MarketplaceOrderView>
}
