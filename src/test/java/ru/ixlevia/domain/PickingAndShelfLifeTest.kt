/*
 * Checks the picking and shelf-life rules. It covers FEFO allocation, placing a picked quantity
 * into cart slots, the walking route, progress and shortages of one shared five-task batch, the
 * shelf-life policy limits and the cross-dock plan.
 */
package ru.ixlevia.domain

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.ixlevia.domain.crossdock.CrossDockPlan
import ru.ixlevia.domain.crossdock.CrossDockPlan.Demand
import ru.ixlevia.domain.picking.BatchPicking
import ru.ixlevia.domain.picking.CartSlot
import ru.ixlevia.domain.picking.PickBatch
import ru.ixlevia.domain.picking.PickPlacement
import ru.ixlevia.domain.picking.PickTask
import ru.ixlevia.domain.picking.PickingError
import ru.ixlevia.domain.shelflife.Fefo
import ru.ixlevia.domain.shelflife.PickableBatch
import ru.ixlevia.domain.shelflife.ShelfLifePolicy
import ru.ixlevia.domain.value.ExpiryDate

class PickingAndShelfLifeTest {

    /**
     * Each task is order, product, required and picked. Tea is complete, salt is over-picked by
     * 500, and milk is open for both orders.
     */
    private val batch = PickBatch(
        "B-1",
        listOf(CartSlot("С-1", "o1"), CartSlot("С-2", "o2")),
        listOf(
            PickTask("o2", "milk", 3000, 0),
            PickTask("o1", "milk", 2000, 500),
            PickTask("o1", "tea", 1000, 1000),
            PickTask("o2", "salt", 1000, 1500),
            PickTask("o2", "bread", 1000, 0),
        ),
    )

    @Test
    fun `FEFO — ранний срок первым, без срока последним, пустое пропускается`() {
        fun b(id: String, expiry: String?, qty: Long) = PickableBatch(id, expiry?.let { ExpiryDate.parse(it).got }, qty)
        val taken = Fefo.allocate(
            listOf(b("none", null, 900), b("late", "2031-01-01", 500), b("empty", "2020-01-01", 0), b("soon", "2030-06-01", 300)),
            1000,
        ).map { (batch, qty) -> batch.batchId to qty }
        // The request for 1000 takes 300 from soon and 500 from late, then only the 200 still
        // needed from the undated batch. The empty batch is skipped despite its earliest date.
        assertEquals(listOf("soon" to 300L, "late" to 500L, "none" to 200L), taken)
    }

    @Test
    fun `отбор раскладывается по ячейкам тележки по порядку`() {
        // Slots fill in cart order. o1 in С-1 gets its open 2000 - 500 = 1500, and o2 in С-2 gets
        // the remaining 500. The last number matches what stays open: 0, and 3000 - 500 = 2500.
        assertEquals(
            listOf(PickPlacement("С-1", "o1", 1500, 0), PickPlacement("С-2", "o2", 500, 2500)),
            BatchPicking.place(batch, "milk", 2000).got,
        )
    }

    @Test
    fun `перебор и неположительное количество отвергнуты`() {
        // Open milk is 3000 + 1500 = 4500, so 4600 is refused and the error carries both numbers.
        assertEquals(PickingError.OverPick("milk", 4600, 4500), BatchPicking.place(batch, "milk", 4600).refusal)
        assertEquals(PickingError.NonPositiveQuantity(0), BatchPicking.place(batch, "milk", 0).refusal)
    }

    @Test
    fun `маршрут — открытый спрос по ключу обхода, без ключа в конце`() {
        // Only products with open demand are routed. Tea is done and salt is over-picked, so only
        // bread and milk appear.
        assertEquals(listOf("bread", "milk"), BatchPicking.route(batch) { mapOf("milk" to "2", "bread" to "1")[it] })
        assertEquals(listOf("milk", "bread"), BatchPicking.route(batch) { if (it == "milk") "9" else null })
        // With no keys at all the order is bread then milk, not the task order, which has milk
        // first.
        assertEquals(listOf("bread", "milk"), BatchPicking.route(batch) { null })
    }

    @Test
    fun `прогресс не засчитывает перебор`() {
        // (0 + 500 + 1000 + 1000 + 0) / 8000
        assertEquals(31, BatchPicking.progressPercent(batch))
        // Progress is 2500 / 8000 = 31.25, shown as 31. Shortages are o2 milk 3000, o1 milk 1500
        // and bread 1000; tea and salt have none.
        assertEquals(listOf(3000L, 1500L, 1000L), BatchPicking.shortages(batch).map { it.shortMilli })
    }

    @Test
    fun `политика сроков отвергает процент вне 0-100 и отрицательные дни`() {
        // Limits are checked when the policy is built, so invalid values throw instead of
        // returning a refusal.
        assertThrows(IllegalArgumentException::class.java) { ShelfLifePolicy(minRemainingPercent = 101) }
        assertThrows(IllegalArgumentException::class.java) { ShelfLifePolicy(minRemainingDays = -1) }
    }

    @Test
    fun `кросс-док закрывает заказы по порядку, остаток на хранение`() {
        val plan = CrossDockPlan.plan(
            mapOf("milk" to 5000L, "tea" to 300L),
            listOf(Demand("o1", "milk", 2000), Demand("o2", "tea", 500), Demand("o3", "salt", 100)),
        )
        // o1 takes 2000 of the 5000 milk, leaving 3000 for storage. o2 gets all 300 tea and still
        // lacks 200. Salt has no supply, so all 100 of it stays unmet.
        assertEquals(listOf(CrossDockPlan.Move("o1", "milk", 2000), CrossDockPlan.Move("o2", "tea", 300)), plan.moves)
        assertEquals(listOf(CrossDockPlan.Storage("milk", 3000)), plan.toStorage)
        assertEquals(listOf(Demand("o2", "tea", 200), Demand("o3", "salt", 100)), plan.unmetDemand)
    }
}
