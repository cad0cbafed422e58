/*
 * Keeps a tree of package codes with levels in package_node and lets the domain Aggregation object
 * apply the tree rules. Every operation reads all rows into a map keyed by code, passes that
 * snapshot to Aggregation, and writes parent and level back for every node in the returned map.
 * aggregate first inserts any missing parent or child row, so both are in the snapshot. The caller
 * owns the connection and transaction, and the class keeps no state.
 */
package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.DomainResult.Err
import ru.ixlevia.domain.DomainResult.Ok
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok
import ru.ixlevia.domain.packaging.Aggregation
import ru.ixlevia.domain.packaging.AggregationError
import ru.ixlevia.domain.packaging.PackageLevel
import ru.ixlevia.domain.packaging.PackageNode
import ru.ixlevia.domain.value.Sscc

class JdbcPackagingService : PackagingService {

    override fun aggregate(
        c: Connection,
        tenantId: UUID,
        documentId: UUID?,
        parentCode: String,
        childCode: String,
        parentLevel: String,
        childLevel: String,
    ): DomainResult<PackageView> {
        // Both codes are checked before any write, so an empty code or an unknown level name
        // returns EmptyValue("pack") and nothing is inserted.
        val parent = normalize(parentCode, parentLevel)
            ?: return err(DomainError.EmptyValue("pack"))
        val child = normalize(childCode, childLevel)
            ?: return err(DomainError.EmptyValue("pack"))
        // Runs before loadAll so a first use already finds both nodes. The insert ignores a
        // conflict on (tenant_id, code), so an existing node keeps its stored level and document.
        ensure(c, tenantId, parent.first, parent.second, documentId)
        ensure(c, tenantId, child.first, child.second, documentId)

        val known = loadAll(c)
        val next = Aggregation.aggregate(known, parent.first, child.first)
        // An Aggregation error is returned as is, before persist, so no parent link is changed.
        if (next is Err) return next
        val nodes = (next as Ok).value
        // Every node of the snapshot is updated, not only the changed ones, so the cost grows with
        // the table size.
        persist(c, nodes)
        // The !! expects the parent code to stay a key in Aggregation's result; ensure put it into
        // the loaded map beforehand.
        val node = nodes[parent.first]!!
        return ok(viewOf(node, nodes))
    }

    override fun disaggregate(c: Connection, childCode: String): DomainResult<PackageView> {
        // No level is given here, so only trim and uppercase are applied. A pallet code must match
        // the form normalize stored, which for a valid SSCC is the parsed value.
        val code = childCode.trim().uppercase()
        val known = loadAll(c)
        val next = Aggregation.disaggregate(known, code)
        if (next is Err) return next
        val nodes = (next as Ok).value
        persist(c, nodes)
        val node = nodes[code] ?: return err(AggregationError.UnknownPackage(code))
        return ok(viewOf(node, nodes))
    }

    /**
     * Reads the whole table again and lets Aggregation collect the nested contents of the trimmed,
     * uppercased code.
     */
    override fun contentsDeep(c: Connection, code: String): Set<String> =
        Aggregation.contentsDeep(loadAll(c), code.trim().uppercase())

    /**
     * Код и уровень упаковки: паллета — как SSCC (ядро `Sscc.parse`), иначе обрезанный
     * код в верхнем регистре; пустой код или неизвестный уровень дают null.
     */
    private fun normalize(raw: String, levelName: String): Pair<String, PackageLevel>? {
        // The level name is trimmed and uppercased, so " pallet " matches PALLET. Any other name
        // returns null.
        val level = PackageLevel.entries.find {
            it.name == levelName.trim().uppercase()
        } ?: return null
        // A valid SSCC is replaced by its parsed value. An invalid one is not rejected and falls
        // back to the same trim and uppercase as other levels.
        val code = if (level == PackageLevel.PALLET) {
            when (val parsed = Sscc.parse(raw)) {
                is Ok -> parsed.value.value
                is Err -> raw.trim().uppercase().ifEmpty { return null }
            }
        } else {
            raw.trim().uppercase().ifEmpty { return null }
        }
        return code to level
    }

    /** Идемпотентно гарантирует ноду упаковки. */
    private fun ensure(
        c: Connection,
        tenantId: UUID,
        code: String,
        level: PackageLevel,
        documentId: UUID?,
    ) {
        c.prepareStatement(
            """
            INSERT INTO package_node(id, tenant_id, code, level, document_id)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (tenant_id, code) DO NOTHING
            """.trimIndent(),
        ).use {
            // A fresh id on every call; it is discarded when the row already exists.
            it.setObject(1, UUID.randomUUID())
            it.setObject(2, tenantId)
            it.setString(3, code)
            it.setString(4, level.name)
            it.setObject(5, documentId)
            it.executeUpdate()
        }
    }

    private fun loadAll(c: Connection): Map<String, PackageNode> {
        val rows = c.prepareStatement(
            "SELECT code, level, parent_code FROM package_node",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(
                        Triple(
                            rs.getString("code"),
                            PackageLevel.valueOf(rs.getString("level")),
                            rs.getString("parent_code"),
                        ),
                    )
                }
            }
        }
        // Roots, whose parent_code is null, are dropped from the grouping. For example, rows (A,
        // PALLET, null), (B, BOX, A) and (C, BOX, A) give children[A] = {B, C}.
        val children = rows.groupBy({ it.third }, { it.first }).filterKeys { it != null }
        // If the same code appears twice, associate keeps the last row.
        return rows.associate { (code, level, parent) ->
            code to PackageNode(
                code = code,
                level = level,
                parent = parent,
                children = children[code].orEmpty().toSet(),
            )
        }
    }

    /** Сохраняет все ноды снимка. */
    private fun persist(c: Connection, known: Map<String, PackageNode>) {
        // Each node gets its own statement. The update matches by code alone and inserts nothing
        // for a code that has no row.
        known.values.forEach { node ->
            c.prepareStatement(
                "UPDATE package_node SET parent_code = ?, level = ? WHERE code = ?",
            ).use {
                it.setString(1, node.parent)
                it.setString(2, node.level.name)
                it.setString(3, node.code)
                it.executeUpdate()
            }
        }
    }

    private fun viewOf(node: PackageNode, known: Map<String, PackageNode>): PackageView {
        // Children come from the snapshot entry with the same code, or from the node itself when
        // that entry is missing.
        return PackageView(node.code, node.level.name, node.parent, known[node.code]?.children ?: node.children)
    }
}
