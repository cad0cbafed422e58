package ru.ixlevia.server.integration

import java.sql.Connection
import java.util.UUID
import ru.ixlevia.domain.DomainResult

/**
 * Шлюз интеграции: внешние системы регистрируются, грузят входящие документы по
 * (система, external_id), маппинг external_sku→product. Управление системами/ключами.
 */
interface IntegrationService {
    // --- настройка (админ) ---
    /** Найти систему по коду; null — не найдена. */
    fun findSystem(c: Connection, code: String): ExternalSystemRef?
    fun registerSystem(admin: Connection, tenantId: UUID, code: String, kind: String, name: String, secretHash: String): UUID
    /**
     * The mapping is scoped to one tenant and system, not global to externalSku.
     */
    fun mapSku(c: Connection, tenantId: UUID, systemId: UUID, externalSku: String, productId: UUID)
    fun listSystems(c: Connection): List<ExternalSystemCard>
    fun listAllSystems(c: Connection): List<ExternalSystemCard>
    fun setActive(c: Connection, code: String, active: Boolean): Boolean
    /**
     * Takes an already hashed secret, the same form registerSystem receives.
     */
    fun rotateSecret(c: Connection, code: String, secretHash: String): Boolean

    // --- вход документов ---
    /** Принять документ по (система, external_id) и вернуть id созданного документа. */
    fun ingest(c: Connection, tenantId: UUID, systemId: UUID, inbound: InboundDocument): DomainResult<UUID>
    fun result(c: Connection, systemId: UUID, externalId: String): ExternalDocumentView?
    fun list(c: Connection, systemId: UUID): List<ExternalDocumentView>

    /** Был ли вход документов от системы. */
    fun hasInbound(c: Connection, systemId: UUID): Boolean

    /** Исходящее оповещение: документ проведён. */
    fun notifyCompleted(c: Connection, tenantId: UUID, documentId: UUID)

    /** Связка document_id → его external_id. */
    fun externalNumbers(c: Connection): Map<UUID, String>

    /** Подтвердить получение [externalId]; null — документ не найден у системы. */
    fun acknowledge(c: Connection, systemId: UUID, externalId: String): ExternalDocumentView?
}
