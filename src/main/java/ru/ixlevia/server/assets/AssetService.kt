package ru.ixlevia.server.assets

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.assets.AssetAuditResult

// Ответственность складских активов: register / transfer / list /
// audit(set scanned) -> AssetAuditResult.
interface AssetService {
    fun register(c: Connection, tenantId: UUID, inventoryNumber: String, name: String, custodianId: UUID): DomainResult<AssetView>
    fun list(c: Connection): List<AssetView>
    // Передать актив на другого ответственного (журнал asset_transfer).
    fun transfer(c: Connection, tenantId: UUID, inventoryNumber: String, toCustodianId: UUID): DomainResult<AssetView>
    /**
     * Scanned numbers form a set, so one scanned twice counts once; the audit covers only the
     * given custodian.
     */
    fun audit(c: Connection, custodianId: UUID, scanned: Set<String>): AssetAuditResult
}
