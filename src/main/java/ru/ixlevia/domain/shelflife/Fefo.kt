package ru.ixlevia.domain.shelflife

import ru.ixlevia.domain.value.ExpiryDate

/** Партия, доступная к отбору. */
data class PickableBatch(val batchId: String, val expiry: ExpiryDate?, val availableMilli: Long)

/** FEFO: первым уходит то, что раньше истекает. */
object Fefo {

    /** Сколько взять из каких партий: ранний срок первым, без срока — последними, пустые пропускаются. */
    fun allocate(batches: List<PickableBatch>, requiredMilli: Long): List<Pair<PickableBatch, Long>> {
        var left = requiredMilli
        return buildList {
            // The sort is stable, so batches with equal or missing expiry keep their input order.
            for (batch in batches.filter { it.availableMilli > 0 }.sortedWith(compareBy(nullsLast()) { it.expiry })) {
                // A zero or negative requirement gives an empty list; a shortfall shows up as a
                // total below requiredMilli.
                if (left <= 0) break
                val take = minOf(left, batch.availableMilli)
                add(batch to take)
                left -= take
            }
        }
    }
}
