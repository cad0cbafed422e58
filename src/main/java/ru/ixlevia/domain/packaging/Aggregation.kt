package ru.ixlevia.domain.packaging

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.ok

/** Уровень упаковки, снизу вверх: вложенная упаковка строго ниже родителя. */
enum class PackageLevel { UNIT, BOX, PALLET }

/** Узел дерева упаковок: родитель и непосредственное содержимое. */
data class PackageNode(val code: String, val level: PackageLevel, val parent: String?, val children: Set<String>)

/** Отказы агрегации. */
sealed interface AggregationError : DomainError {
    data class UnknownPackage(val code: String) : AggregationError

    /** [childCode] совпадает с [parentCode] или уже содержит его. */
    data class Cycle(val parentCode: String, val childCode: String) : AggregationError

    /** Уровень вложения не ниже уровня родителя. */
    data class LevelMismatch(val parentLevel: PackageLevel, val childLevel: PackageLevel) : AggregationError
}

/** Агрегация и расформирование над снимком дерева; результат — все узлы, связи согласованы. */
object Aggregation {

    /** Вложить [childCode] в [parentCode]; из прежнего родителя вложение переносится. */
    fun aggregate(
        known: Map<String, PackageNode>,
        parentCode: String,
        childCode: String,
    ): DomainResult<Map<String, PackageNode>> {
        val parent = known[parentCode] ?: return err(AggregationError.UnknownPackage(parentCode))
        val child = known[childCode] ?: return err(AggregationError.UnknownPackage(childCode))
        // The child's whole subtree is searched, so placing a box into a unit it already contains
        // is reported as Cycle before the level check runs.
        if (parentCode == childCode || parentCode in contentsDeep(known, childCode)) {
            return err(AggregationError.Cycle(parentCode, childCode))
        }
        // Enum order is the level order, UNIT < BOX < PALLET; an equal level is refused too.
        if (child.level >= parent.level) return err(AggregationError.LevelMismatch(parent.level, child.level))
        // The parent is read after detach, so when the old and new parent are the same node, the
        // detach edit is kept rather than overwritten.
        val detached = detach(known, child)
        val newParent = detached.getValue(parentCode)
        return ok(
            detached +
                (parentCode to newParent.copy(children = newParent.children + childCode)) +
                (childCode to child.copy(parent = parentCode)),
        )
    }

    /** Снять [childCode] с родителя. */
    fun disaggregate(known: Map<String, PackageNode>, childCode: String): DomainResult<Map<String, PackageNode>> {
        val child = known[childCode] ?: return err(AggregationError.UnknownPackage(childCode))
        return ok(detach(known, child))
    }

    /** Все коды внутри [code] на любой глубине. */
    fun contentsDeep(known: Map<String, PackageNode>, code: String): Set<String> {
        val found = LinkedHashSet<String>()
        // The search starts from the children, so code itself is never in the result. The guard
        // and the found set stop loops in an inconsistent snapshot.
        val queue = ArrayDeque(known[code]?.children.orEmpty())
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            if (next != code && found.add(next)) queue += known[next]?.children.orEmpty()
        }
        return found
    }

    private fun detach(known: Map<String, PackageNode>, node: PackageNode): Map<String, PackageNode> {
        // If the recorded parent is missing from the snapshot, only the child's own link is
        // cleared.
        val old = node.parent?.let(known::get)
        val withoutChild = if (old == null) known else known + (old.code to old.copy(children = old.children - node.code))
        // The node keeps its children, so its whole subtree moves with it.
        return withoutChild + (node.code to node.copy(parent = null))
    }
}
