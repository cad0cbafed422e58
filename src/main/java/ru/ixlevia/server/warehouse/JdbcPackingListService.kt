/*
 * Stores, seals and reads back packing lists through a caller-supplied JDBC Connection.
 * recordUnitContent overwrites a package_node row's unit content, and addUnitContent accumulates
 * it, creating the node first when a level is given. seal loads the whole node tree and every
 * filled unit, lets PackingLists.build derive the list for one code, and inserts it as a new
 * revision with its lines, serials and contained codes. current reads back the highest revision,
 * and verify checks scanned codes against it through PackingLists.verify. Nothing here commits or
 * rolls back, so seal's many inserts are grouped only by the connection's own transaction
 * settings.
 */
package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.sql.Date
import java.util.UUID
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.packaging.PackageLevel
import ru.ixlevia.domain.packaging.PackageNode
import ru.ixlevia.domain.packaging.PackedUnit
import ru.ixlevia.domain.packaging.PackingDiscrepancy
import ru.ixlevia.domain.packaging.PackingList
import ru.ixlevia.domain.packaging.PackingListError
import ru.ixlevia.domain.packaging.PackingListLine
import ru.ixlevia.domain.packaging.PackingLists
import ru.ixlevia.domain.value.ExpiryDate

/**
 * Packing lists over the persistent package-node tree: records unit contents,
 * seals a package into a revisioned list and verifies scans against it.
 */
class JdbcPackingListService : PackingListService {

    override fun recordUnitContent(
        c: Connection,
        tenantId: UUID,
        code: String,
        content: PackedUnit,
    ): DomainResult<Unit> {
        // Codes are matched in trimmed upper-case form, so " box-1 " and "BOX-1" address the same
        // node.
        val normalized = code.trim().uppercase()
        val updated = c.prepareStatement(
            """UPDATE package_node
   SET product_id = ?, quantity_milli = ?, lot_code = ?,
       expiry_date = ?, serial_number = ?
 WHERE code = ?""",
        ).use { ps ->
            ps.setObject(1, UUID.fromString(content.productId))
            ps.setLong(2, content.quantityMilli)
            ps.setString(3, content.lot)
            // A null expiry binds SQL NULL, as do a null lot or serial, so every content column is
            // replaced, unlike the COALESCE merge in addUnitContent.
            ps.setObject(4, content.expiry?.let { Date.valueOf(it.iso) })
            ps.setString(5, content.serial)
            ps.setString(6, normalized)
            ps.executeUpdate()
        }
        // The update count is the only existence check: zero rows means no node carries that code,
        // reported as UnknownPackage instead of an exception.
        if (updated == 0) return err(PackingListError.UnknownPackage(normalized))
        return ok(Unit)
    }

    override fun addUnitContent(
        c: Connection,
        tenantId: UUID,
        code: String,
        productId: String,
        quantityMilli: Long,
        lot: String?,
        expiryIso: String?,
        serial: String?,
        level: String?,
    ): DomainResult<Unit> {
        val normalized = code.trim().uppercase()
        // With a level given, the node is created first if it does not exist yet.
        if (level != null) {
            // ON CONFLICT DO NOTHING means an existing node keeps its id and level even when a
            // different level is passed; the level is upper-cased so loadTree can read it back
            // with PackageLevel.valueOf.
            c.prepareStatement(
                """INSERT INTO package_node(id, tenant_id, code, level)
VALUES (?, ?, ?, ?)
ON CONFLICT (tenant_id, code) DO NOTHING""",
            ).use { ps ->
                ps.setObject(1, UUID.randomUUID())
                ps.setObject(2, tenantId)
                ps.setString(3, normalized)
                ps.setString(4, level.uppercase())
                ps.executeUpdate()
            }
        }
        // Example: a node holding product P at 2000 milli becomes 2500 after adding P with 500,
        // but becomes Q at 500 after adding Q with 500; lot, expiry and serial keep their old
        // values when passed null.
        val updated = c.prepareStatement(
            """UPDATE package_node
   SET product_id = ?,
       -- Накопление, а не замена: оператор кладёт в короб штуку
       -- за штукой. Замена оставила бы в листе последнюю.
       quantity_milli = CASE
           WHEN product_id = ? THEN COALESCE(quantity_milli, 0) + ?
           ELSE ?
       END,
       lot_code = COALESCE(?, lot_code),
       expiry_date = COALESCE(?, expiry_date),
       serial_number = COALESCE(?, serial_number)
 WHERE code = ?""",
        ).use { ps ->
            val product = UUID.fromString(productId)
            ps.setObject(1, product)
            // The product and quantity are each bound twice, once per place they appear; the CASE
            // compares against the row's old product_id, because SET expressions read pre-update
            // values.
            ps.setObject(2, product)
            ps.setLong(3, quantityMilli)
            ps.setLong(4, quantityMilli)
            ps.setString(5, lot)
            // expiryIso must be yyyy-mm-dd, otherwise Date.valueOf throws
            // IllegalArgumentException, which escapes as an exception and is not turned into a
            // DomainResult.
            ps.setObject(6, expiryIso?.let { Date.valueOf(it) })
            ps.setString(7, serial)
            ps.setString(8, normalized)
            ps.executeUpdate()
        }
        // Without a level no node is ever created here, so an unknown code ends in UnknownPackage.
        if (updated == 0) return err(PackingListError.UnknownPackage(normalized))
        return ok(Unit)
    }

    override fun seal(
        c: Connection,
        tenantId: UUID,
        packageCode: String,
        documentId: UUID?,
        createdBy: UUID?,
    ): DomainResult<PackingList> {
        val code = packageCode.trim().uppercase()
        // build receives every node and every filled unit, not just this package's subtree; its
        // Err is returned as is, before anything is written.
        val list = when (val built = PackingLists.build(loadTree(c), loadUnits(c), code)) {
            is DomainResult.Err -> return built
            is DomainResult.Ok -> built.value
        }
        // The id is made here so the line and code rows inserted below can reference this list.
        val listId = UUID.randomUUID()
        c.prepareStatement(
            """INSERT INTO packing_list(
    id, tenant_id, package_code, level, document_id,
    revision, total_milli, created_by)
VALUES (?, ?, ?, ?, ?,
    COALESCE((SELECT MAX(revision) + 1 FROM packing_list WHERE package_code = ?), 1),
    ?, ?)""",
        ).use { ps ->
            ps.setObject(1, listId)
            ps.setObject(2, tenantId)
            ps.setString(3, list.packageCode)
            ps.setString(4, list.level.name)
            ps.setObject(5, documentId)
            ps.setString(6, list.packageCode)
            ps.setLong(7, list.totalQuantityMilli)
            ps.setObject(8, createdBy)
            ps.executeUpdate()
        }
        for (line in list.lines) {
            // Each line gets its own id so its serial rows can point at it; every row is a
            // separate prepared statement and round trip.
            val lineId = UUID.randomUUID()
            c.prepareStatement(
                """INSERT INTO packing_list_line(
    id, tenant_id, packing_list_id, product_id,
    lot_code, expiry_date, quantity_milli)
VALUES (?, ?, ?, ?, ?, ?, ?)""",
            ).use { ps ->
                ps.setObject(1, lineId)
                ps.setObject(2, tenantId)
                ps.setObject(3, listId)
                ps.setObject(4, UUID.fromString(line.productId))
                ps.setString(5, line.lot)
                ps.setObject(6, line.expiry?.let { Date.valueOf(it.iso) })
                ps.setLong(7, line.quantityMilli)
                ps.executeUpdate()
            }
            for (serial in line.serials) {
                c.prepareStatement(
                    "INSERT INTO packing_list_serial(id, tenant_id, line_id, serial_number) VALUES (?, ?, ?, ?)",
                ).use { ps ->
                    ps.setObject(1, UUID.randomUUID())
                    ps.setObject(2, tenantId)
                    ps.setObject(3, lineId)
                    ps.setString(4, serial)
                    ps.executeUpdate()
                }
            }
        }
        // Contained codes are stored with the list so current can rebuild it without reloading the
        // tree.
        for (contained in list.containedCodes) {
            c.prepareStatement(
                "INSERT INTO packing_list_code(id, tenant_id, packing_list_id, code) VALUES (?, ?, ?, ?)",
            ).use { ps ->
                ps.setObject(1, UUID.randomUUID())
                ps.setObject(2, tenantId)
                ps.setObject(3, listId)
                ps.setString(4, contained)
                ps.executeUpdate()
            }
        }
        return ok(list)
    }

    /**
     * Returns null when the code has never been sealed; only the latest revision is read.
     */
    override fun current(c: Connection, packageCode: String): PackingList? {
        val code = packageCode.trim().uppercase()
        val (listId, level) = c.prepareStatement(
            """SELECT id, level FROM packing_list
 WHERE package_code = ?
 ORDER BY revision DESC LIMIT 1""",
        ).use { ps ->
            ps.setString(1, code)
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.getObject("id", UUID::class.java) to rs.getString("level") else return null
            }
        }
        // Product, then lot and expiry with nulls first, gives lines a stable order between reads.
        val lines = c.prepareStatement(
            """SELECT l.id, l.product_id, l.lot_code, l.expiry_date, l.quantity_milli
  FROM packing_list_line l
 WHERE l.packing_list_id = ?
 ORDER BY l.product_id, l.lot_code NULLS FIRST, l.expiry_date NULLS FIRST""",
        ).use { ps ->
            ps.setObject(1, listId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        val id = rs.getObject("id", UUID::class.java)
                        val productId = rs.getString("product_id")
                        val lot = rs.getString("lot_code")
                        val expiry = rs.getDate("expiry_date")?.let { readExpiry(it) }
                        val quantity = rs.getLong("quantity_milli")
                        // The line id is kept beside each line so its serials can be loaded
                        // afterwards, one extra query per line.
                        add(id to PackingListLine(productId, lot, expiry, quantity))
                    }
                }
            }
        }.map { (lineId, line) -> line.copy(serials = loadSerials(c, lineId)) }

        val codes = c.prepareStatement("SELECT code FROM packing_list_code WHERE packing_list_id = ?").use { ps ->
            ps.setObject(1, listId)
            ps.executeQuery().use { rs -> buildSet { while (rs.next()) add(rs.getString("code")) } }
        }

        // The returned code is the normalized input, and the stored level name is mapped back with
        // valueOf, which throws on a name PackageLevel lacks.
        return PackingList(
            packageCode = code,
            level = PackageLevel.valueOf(level),
            lines = lines,
            containedCodes = codes,
        )
    }

    override fun verify(c: Connection, packageCode: String, scannedCodes: Set<String>): DomainResult<PackingDiscrepancy> {
        // A node that exists but was never sealed also yields UnknownPackage here.
        val list = current(c, packageCode)
            ?: return err(PackingListError.UnknownPackage(packageCode.trim().uppercase()))
        // Scans are normalized like stored codes; " a1" and "A1" collapse into one entry of the
        // set.
        val scanned = scannedCodes.map { it.trim().uppercase() }.toSet()
        return ok(PackingLists.verify(list, scanned))
    }

    /**
     * Serials come back sorted by serial number, not in insertion order.
     */
    private fun loadSerials(c: Connection, lineId: UUID): List<String> =
        c.prepareStatement("SELECT serial_number FROM packing_list_serial WHERE line_id = ? ORDER BY serial_number").use { ps ->
            ps.setObject(1, lineId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString("serial_number")) } }
        }

    private fun loadTree(c: Connection): Map<String, PackageNode> {
        val rows = c.prepareStatement("SELECT code, level, parent_code FROM package_node").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        Triple(rs.getString("code"), PackageLevel.valueOf(rs.getString("level")), rs.getString("parent_code")),
                    )
                }
            }
        }
        // Child codes are grouped by parent_code; for rows A, B under A, C under A, A gets {B, C}
        // and B and C get empty sets.
        val children = rows.groupBy({ it.third }, { it.first })
        return rows.associate { (code, level, parent) ->
            code to PackageNode(code, level, parent, (children[code] ?: emptyList()).toSet())
        }
    }

    /**
     * Only nodes with a product_id count as units, keyed by their code, so empty containers are
     * absent from this map.
     */
    private fun loadUnits(c: Connection): Map<String, PackedUnit> =
        c.prepareStatement(
            """SELECT code, product_id, quantity_milli, lot_code, expiry_date, serial_number
  FROM package_node
 WHERE product_id IS NOT NULL""",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildMap {
                    while (rs.next()) {
                        val code = rs.getString("code")
                        put(
                            code,
                            PackedUnit(
                                packageCode = code,
                                productId = rs.getString("product_id"),
                                quantityMilli = rs.getLong("quantity_milli"),
                                lot = rs.getString("lot_code"),
                                expiry = rs.getDate("expiry_date")?.let { readExpiry(it) },
                                serial = rs.getString("serial_number"),
                            ),
                        )
                    }
                }
            }
        }

    /**
     * Date.toString yields yyyy-mm-dd; when ExpiryDate.parse rejects it, the expiry becomes null
     * and the read carries on instead of failing.
     */
    private fun readExpiry(date: Date): ExpiryDate? =
        (ExpiryDate.parse(date.toString()) as? DomainResult.Ok)?.value
}
