/*
 * Stores grain lots in the grain_lot table with plain JDBC on the connection the caller passes in;
 * this class never commits or closes it. Registration validates its input, upserts by tenant and
 * trimmed lot number, and echoes the stored values back. Listing reads every row sorted by lot
 * number.
 */
package ru.ixlevia.server.grain

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import java.sql.Connection
import java.util.UUID

class JdbcGrainService : GrainService {

    override fun register(
        c: Connection,
        tenantId: UUID,
        lotNumber: String,
        crop: String,
        massMilli: Long,
        sdiz: String?,
        documentId: UUID?,
    ): DomainResult<GrainLotView> {
        // Checks run in order and the first failure is returned, so a blank lot hides a blank
        // crop.
        if (lotNumber.isBlank()) return err(DomainError.EmptyValue("lot"))
        if (crop.isBlank()) return err(DomainError.EmptyValue("crop"))
        if (massMilli < 0) return err(DomainError.NegativeQuantity(massMilli.toString()))
        // Zero is rejected with the same error kind as a negative mass, so only positive masses
        // reach the insert.
        if (massMilli == 0L) return err(DomainError.NegativeQuantity("0"))

        // On a repeated tenant and lot number, the existing row keeps its id and document_id; only
        // crop, mass_milli and sdiz are overwritten, and the new random id is dropped.
        c.prepareStatement(
            """
            INSERT INTO grain_lot(id, tenant_id, lot_number, crop, mass_milli, sdiz, document_id)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, lot_number)
            DO UPDATE SET crop = EXCLUDED.crop, mass_milli = EXCLUDED.mass_milli, sdiz = EXCLUDED.sdiz
            """.trimIndent()
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            ps.setObject(2, tenantId)
            // Trimming here makes " A1 " and "A1" hit the same conflict key.
            ps.setString(3, lotNumber.trim())
            ps.setString(4, crop.trim())
            ps.setLong(5, massMilli)
            ps.setString(6, sdiz)
            ps.setObject(7, documentId)
            ps.executeUpdate()
        }
        // The view is built from the inputs, not read back; sdiz is returned exactly as passed.
        return GrainLotView(lotNumber.trim(), crop.trim(), massMilli, sdiz).ok()
    }

    override fun list(c: Connection): List<GrainLotView> {
        c.prepareStatement(
            "SELECT lot_number, crop, mass_milli, sdiz FROM grain_lot ORDER BY lot_number"
        ).use { ps ->
            ps.executeQuery().use { rs ->
                return buildList {
                    // The query has no tenant filter, so rows of every tenant are returned.
                    while (rs.next()) add(GrainLotView(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getString(4)))
                }
            }
        }
    }
}
