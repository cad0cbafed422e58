/*
 * Splits received quantities per product across demand lines in list order. Each line takes what
 * is left of its product, and that amount becomes a move to its order. Any uncovered rest of the
 * line becomes unmet demand, and whatever stays unused goes to storage.
 */
package ru.ixlevia.domain.crossdock

/** План кросс-докинга приёмки: что сразу к заказам, что на хранение, чего не хватило. */
data class CrossDockPlan(val moves: List<Move>, val toStorage: List<Storage>, val unmetDemand: List<Demand>) {

    data class Move(val orderId: String, val productId: String, val quantityMilli: Long)

    data class Storage(val productId: String, val quantityMilli: Long)

    data class Demand(val orderId: String, val productId: String, val requiredMilli: Long)

    companion object {
        /** Принятое [received] по товарам закрывает спрос [demand] в порядке строк; остаток — на хранение. */
        fun plan(received: Map<String, Long>, demand: List<Demand>): CrossDockPlan {
            // Negative receipts count as zero. The linked map keeps storage lines in the order of
            // the receipts.
            val left = received.mapValuesTo(LinkedHashMap()) { it.value.coerceAtLeast(0) }
            val moves = mutableListOf<Move>()
            val unmet = mutableListOf<Demand>()
            for (line in demand) {
                val have = left[line.productId] ?: 0
                // Example: 5000 received against lines of 3000 and 4000 gives moves of 3000 and
                // 2000, leaves 2000 unmet, and sends nothing to storage.
                val take = minOf(have, line.requiredMilli.coerceAtLeast(0))
                if (take > 0) {
                    moves += Move(line.orderId, line.productId, take)
                    left[line.productId] = have - take
                }
                if (line.requiredMilli > take) unmet += line.copy(requiredMilli = line.requiredMilli - take)
            }
            // Products used up to zero are dropped, so only real leftovers reach storage.
            return CrossDockPlan(moves, left.filterValues { it > 0 }.map { Storage(it.key, it.value) }, unmet)
        }
    }
}
