package ru.ixlevia.domain.picking

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Ячейка тележки [slotCode] под заказ [orderId]. */
data class CartSlot(val slotCode: String, val orderId: String)

/** Строка заказа в сборке: план и уже отобрано. */
data class PickTask(val orderId: String, val productId: String, val plannedMilli: Long, val actualMilli: Long)

/** Сборочная партия: ячейки тележки по порядку и строки заказов. */
data class PickBatch(val batchId: String, val slots: List<CartSlot>, val tasks: List<PickTask>)

/** Куда положить отобранное; [remainingMilli] — сколько по заказу ещё открыто. */
data class PickPlacement(val slotCode: String, val orderId: String, val quantityMilli: Long, val remainingMilli: Long)

/** Недобор по строке заказа. */
data class PickShortage(val orderId: String, val productId: String, val shortMilli: Long)

/** Отказы отбора. */
sealed interface PickingError : DomainError {
    data class NonPositiveQuantity(val quantityMilli: Long) : PickingError

    /** Отобрано больше, чем открыто по товару во всей партии. */
    data class OverPick(val productId: String, val requestedMilli: Long, val openMilli: Long) : PickingError
}

/** Правила корзинного отбора. */
object BatchPicking {

    /**
     * An over-picked line counts as zero open, never as a negative amount.
     */
    private val PickTask.openMilli: Long get() = (plannedMilli - actualMilli).coerceAtLeast(0)

    /** Товары с открытым спросом в порядке обхода [walkKey] (без ключа — в конце), затем по id. */
    fun route(batch: PickBatch, walkKey: (String) -> String?): List<String> =
        batch.tasks.filter { it.openMilli > 0 }.map { it.productId }.distinct()
            .sortedWith(compareBy<String, String?>(nullsLast()) { walkKey(it) }.thenBy { it })

    /** Разложить отобранное количество товара по ячейкам тележки в их порядке. */
    fun place(batch: PickBatch, productId: String, quantityMilli: Long): DomainResult<List<PickPlacement>> {
        if (quantityMilli <= 0) return err(PickingError.NonPositiveQuantity(quantityMilli))
        // Slots keep cart order, and slots with nothing open for this product are dropped.
        val open = batch.slots
            .map { slot -> slot to batch.tasks.filter { it.orderId == slot.orderId && it.productId == productId }.sumOf { it.openMilli } }
            .filter { (_, openMilli) -> openMilli > 0 }
        val total = open.sumOf { it.second }
        // The total is checked before anything is placed, so a request either fits completely or
        // is refused with no placements.
        if (quantityMilli > total) return err(PickingError.OverPick(productId, quantityMilli, total))
        var left = quantityMilli
        return ok(buildList {
            for ((slot, openMilli) in open) {
                // Example: with 3000 and 5000 open, a pick of 4000 gives 3000 (0 remaining), then
                // 1000 (4000 remaining).
                if (left == 0L) break
                val take = minOf(left, openMilli)
                add(PickPlacement(slot.slotCode, slot.orderId, take, openMilli - take))
                left -= take
            }
        })
    }

    /**
     * Only under-picked lines are listed; over-picks never appear as shortages.
     */
    fun shortages(batch: PickBatch): List<PickShortage> =
        batch.tasks.filter { it.actualMilli < it.plannedMilli }
            .map { PickShortage(it.orderId, it.productId, it.plannedMilli - it.actualMilli) }

    /** Доля отобранного от плана, 0..100; перебор по строке не засчитывается, пустая партия — 0. */
    fun progressPercent(batch: PickBatch): Int {
        // A negative plan counts as zero.
        val planned = batch.tasks.sumOf { it.plannedMilli.coerceAtLeast(0) }
        if (planned == 0L) return 0
        // Example: plans of 1000 and 1000 with actuals of 1500 and 0 give 1000 picked of 2000,
        // which is 50.
        val picked = batch.tasks.sumOf { it.actualMilli.coerceIn(0, it.plannedMilli.coerceAtLeast(0)) }
        // Integer division truncates, so 99.9% is reported as 99.
        return (picked * 100 / planned).toInt()
    }
}
