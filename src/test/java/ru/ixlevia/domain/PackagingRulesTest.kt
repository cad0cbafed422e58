/*
 * Checks package aggregation and packing lists on a fixed tree keyed by package code. Moving and
 * unpacking a node must keep parent and child links consistent on both sides. Cycles and wrong
 * levels are refused. A packing list groups the units nested under a pallet.
 */
package ru.ixlevia.domain

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.ixlevia.domain.packaging.Aggregation
import ru.ixlevia.domain.packaging.AggregationError
import ru.ixlevia.domain.packaging.PackageLevel.BOX
import ru.ixlevia.domain.packaging.PackageLevel.PALLET
import ru.ixlevia.domain.packaging.PackageLevel.UNIT
import ru.ixlevia.domain.packaging.PackageNode
import ru.ixlevia.domain.packaging.PackedUnit
import ru.ixlevia.domain.packaging.PackingListError
import ru.ixlevia.domain.packaging.PackingListLine
import ru.ixlevia.domain.packaging.PackingLists
import ru.ixlevia.domain.value.ExpiryDate

class PackagingRulesTest {

    // P1 ⊃ B1 ⊃ {U1, U2}; P2 и U3 свободны.
    private val tree = listOf(
        PackageNode("P1", PALLET, null, setOf("B1")),
        PackageNode("P2", PALLET, null, emptySet()),
        PackageNode("B1", BOX, "P1", setOf("U2", "U1")),
        PackageNode("U1", UNIT, "B1", emptySet()),
        PackageNode("U2", UNIT, "B1", emptySet()),
        PackageNode("U3", UNIT, null, emptySet()),
    ).associateBy { it.code }

    @Test
    fun `короб переносится на другую паллету, связи согласованы`() {
        // aggregate takes the new parent first and the child second. Moving B1 updates both the
        // old parent P1 and the new parent P2.
        val moved = Aggregation.aggregate(tree, "P2", "B1").got
        assertEquals(setOf("B1"), moved.getValue("P2").children)
        assertEquals(emptySet<String>(), moved.getValue("P1").children)
        // contentsDeep returns descendants at every depth but not the root itself.
        assertEquals(setOf("B1", "U1", "U2"), Aggregation.contentsDeep(moved, "P2"))
    }

    @Test
    fun `цикл и неверный уровень отвергнуты`() {
        assertTrue(Aggregation.aggregate(tree, "B1", "B1").refusal is AggregationError.Cycle)
        // Putting P1 under U1 is a cycle, because U1 already lies inside P1 through B1.
        assertTrue(Aggregation.aggregate(tree, "U1", "P1").refusal is AggregationError.Cycle)
        // A pallet cannot go into a pallet; the error carries both levels.
        assertEquals(AggregationError.LevelMismatch(PALLET, PALLET), Aggregation.aggregate(tree, "P2", "P1").refusal)
    }

    @Test
    fun `расформирование снимает с родителя`() {
        // disaggregate clears the child's parent and removes the child from the parent's children
        // in one step.
        val loose = Aggregation.disaggregate(tree, "U1").got
        assertNull(loose.getValue("U1").parent)
        assertEquals(setOf("U2"), loose.getValue("B1").children)
    }

    @Test
    fun `лист паллеты собирает вложенное по товару, партии и сроку`() {
        val exp = ExpiryDate.parse("2030-01-01").got
        // U3 lies outside P1 and must not appear in its list. The record for P1 itself does count.
        val units = listOf(
            PackedUnit("U2", "milk", 1000, "L1", exp, "S2"),
            PackedUnit("U1", "milk", 1000, "L1", exp, "S1"),
            PackedUnit("P1", "bread", 500, null, null, null),
            PackedUnit("U3", "milk", 7000, "L1", exp, "S3"),
        ).associateBy { it.packageCode }
        // U1 and U2 share product, lot and expiry, so they merge into one 2000 line. Its serials
        // come out as S1, S2, although U2 comes first in both the units and B1's children.
        val list = PackingLists.build(tree, units, "P1").got
        assertEquals(
            listOf(PackingListLine("bread", null, null, 500), PackingListLine("milk", "L1", exp, 2000, listOf("S1", "S2"))),
            list.lines,
        )
        // 500 bread plus 2000 milk gives 2500.
        assertEquals(2500, list.totalQuantityMilli)
        assertEquals(PackingListError.UnknownPackage("P9"), PackingLists.build(tree, units, "P9").refusal)
        // U2 was not scanned and U3 does not belong. Neither the scanned B1 nor the unscanned root
        // P1 is reported as missing.
        val check = PackingLists.verify(list, setOf("B1", "U1", "U3"))
        assertEquals(setOf("U2") to setOf("U3"), check.missing to check.unexpected)
    }

    @Test
    fun `в упаковку нельзя записать нулевое количество`() {
        // A zero quantity is refused in the constructor, by exception rather than by a
        // DomainResult.
        assertThrows(IllegalArgumentException::class.java) { PackedUnit("B1", "milk", 0, null, null, null) }
    }
}
