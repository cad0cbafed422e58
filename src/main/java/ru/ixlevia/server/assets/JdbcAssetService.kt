/*
 * Stores assets in the asset table through JDBC on a caller-supplied connection, which is never
 * committed or closed here. Register and transfer normalise the inventory number and check it with
 * find before writing; transfer logs an asset_transfer row, then updates the custodian. Audit
 * converts every listed row to a domain Asset for AssetAudit.
 */
package ru.ixlevia.server.assets

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.assets.Asset
import ru.ixlevia.domain.assets.AssetAudit
import ru.ixlevia.domain.assets.AssetAuditResult

// Активы в таблице asset + чистый AssetAudit из domain.
// register/transfer — мутаторы на явном соединении.
class JdbcAssetService : AssetService {

    override fun register(
        c: Connection,
        tenantId: UUID,
        inventoryNumber: String,
        name: String,
        custodianId: UUID,
    ): DomainResult<AssetView> {
        // Trimmed and uppercased with locale-invariant rules, so " ab-12 " is stored and checked
        // as "AB-12".
        val number = inventoryNumber.trim().uppercase()
        // Checked after trimming, so a whitespace-only number is rejected as empty.
        if (number.isEmpty()) return err(DomainError.EmptyValue("inventoryNumber"))
        if (name.isBlank()) return err(DomainError.EmptyValue("name"))
        // Duplicate found: returns before any insert.
        find(c, number)?.let { return err(AssetError.DuplicateNumber(number)) }
        val id = UUID.randomUUID()
        c.prepareStatement(
            "INSERT INTO asset(id, tenant_id, inventory_number, name, custodian_id) VALUES (?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setObject(1, id)
            ps.setObject(2, tenantId)
            ps.setString(3, number)
            ps.setString(4, name.trim())
            ps.setObject(5, custodianId)
            ps.executeUpdate()
        }
        // Name trimmed as in the insert, so the view matches the stored row.
        return ok(AssetView(id, number, name.trim(), custodianId))
    }

    /**
     * Every asset row, sorted by inventory number; an empty table yields an empty list.
     */
    override fun list(c: Connection): List<AssetView> {
        val sql = "SELECT id, inventory_number, name, custodian_id FROM asset ORDER BY inventory_number"
        return c.prepareStatement(sql).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(
                            AssetView(
                                rs.getObject(1, UUID::class.java),
                                rs.getString(2),
                                rs.getString(3),
                                rs.getObject(4, UUID::class.java),
                            )
                        )
                    }
                }
            }
        }
    }

    override fun transfer(
        c: Connection,
        tenantId: UUID,
        inventoryNumber: String,
        toCustodianId: UUID,
    ): DomainResult<AssetView> {
        // Same normalisation as register, so lookups match the stored form.
        val number = inventoryNumber.trim().uppercase()
        val asset = find(c, number) ?: return err(AssetError.UnknownAsset(number))
        // Example: asset held by A, transfer to A fails here with nothing written.
        if (asset.custodianId == toCustodianId) return err(AssetError.TransferToSelf)
        // журнал передачи + смена владельца
        c.prepareStatement(
            """
            INSERT INTO asset_transfer(id, tenant_id, asset_id, from_custodian, to_custodian)
            VALUES (?, ?, ?, ?, ?)
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            ps.setObject(3, asset.id)
            // from_custodian comes from the find result, taken before the UPDATE below changes the
            // holder.
            ps.setObject(4, asset.custodianId)
            ps.setObject(5, toCustodianId)
            ps.executeUpdate()
        }
        c.prepareStatement("UPDATE asset SET custodian_id = ? WHERE id = ?").use { ps ->
            ps.setObject(1, toCustodianId)
            ps.setObject(2, asset.id)
            ps.executeUpdate()
        }
        // Returns the looked-up view with only the custodian replaced.
        return ok(asset.copy(custodianId = toCustodianId))
    }

    override fun audit(c: Connection, custodianId: UUID, scanned: Set<String>): AssetAuditResult {
        // Custodian ids become strings on both sides of the reconcile call.
        val book = list(c).map { Asset(it.inventoryNumber, it.name, it.custodianId.toString()) }
        // Scanned numbers are passed as given, without the trim and uppercase applied on register.
        return AssetAudit.reconcile(custodianId.toString(), book, scanned)
    }

    /**
     * Exact match, so callers must pass the normalised number; no row gives null.
     */
    private fun find(c: Connection, number: String): AssetView? {
        val sql = "SELECT id, inventory_number, name, custodian_id FROM asset WHERE inventory_number = ?"
        return c.prepareStatement(sql).use { ps ->
            ps.setString(1, number)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else AssetView(
                    rs.getObject(1, UUID::class.java),
                    rs.getString(2),
                    rs.getString(3),
                    rs.getObject(4, UUID::class.java),
                )
            }
        }
    }
}
