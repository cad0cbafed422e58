package ru.ixlevia.server.warehouse

import java.sql.Connection
import java.util.UUID

import ru.ixlevia.domain.DomainResult

/**
 * Only aggregate takes a tenantId; disaggregate and contentsDeep locate packages by code alone, on
 * the caller's connection.
 */
interface PackagingService {

    /** Контейнеризация (агрегация): дочерняя упаковка `childCode` входит в родительскую `parentCode`
     * с уровнями `parentLevel`/`childLevel`; `documentId` — необязательная привязка к документу. */
    fun aggregate(c: Connection, tenantId: UUID, documentId: UUID?, parentCode: String, childCode: String, parentLevel: String, childLevel: String): DomainResult<PackageView>

    /** Расформирование: снять упаковку `childCode` с её родителя. */
    fun disaggregate(c: Connection, childCode: String): DomainResult<PackageView>

    /** Рекурсивно: все коды, вложенные в упаковку (вниз по цепочке содержимого). */
    fun contentsDeep(c: Connection, code: String): Set<String>
}
