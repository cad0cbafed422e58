/*
 * Applies a batch of offline terminal operations for one tenant and returns one receipt per
 * operation, in batch order. receive sends each operation to applyOne, which opens a tenant
 * connection, claims the operation id in inbound_operation and only then dispatches the payload
 * through apply to the document, stock, marking, packaging, photo or alcohol-mark services.
 * complete is the posting path for CompleteDocument. Every step of one operation uses the same
 * connection c, so a rollback in applyOne also undoes the claim and any writes made by the
 * services it called.
 */
package ru.ixlevia.server.sync

import java.sql.Connection
import java.util.Base64
import java.util.UUID

import javax.sql.DataSource

import kotlinx.serialization.json.Json

import org.slf4j.LoggerFactory

import ru.ixlevia.domain.DomainError
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.err
import ru.ixlevia.domain.document.DocumentStatus
import ru.ixlevia.domain.marking.MarkingKind
import ru.ixlevia.domain.value.Quantity
import ru.ixlevia.protocol.OperationPayload
import ru.ixlevia.protocol.SyncOperation
import ru.ixlevia.protocol.SyncResult
import ru.ixlevia.server.analytics.AnalyticsService
import ru.ixlevia.server.analytics.JdbcAnalyticsService
import ru.ixlevia.server.documents.DocumentError
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.egais.EgaisService
import ru.ixlevia.server.egais.JdbcEgaisService
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.marketplace.MarketplaceService
import ru.ixlevia.server.marking.JdbcMarkingService
import ru.ixlevia.server.marking.MarkingService
import ru.ixlevia.server.platform.TenantContext
import ru.ixlevia.server.warehouse.JdbcPackagingService
import ru.ixlevia.server.warehouse.JdbcPackingListService
import ru.ixlevia.server.warehouse.JdbcStockLedger
import ru.ixlevia.server.warehouse.PackagingService
import ru.ixlevia.server.warehouse.PackingListService
import ru.ixlevia.server.warehouse.StockLedger
import ru.ixlevia.server.warehouse.StockMovement
import ru.ixlevia.server.warehouse.WarehouseError

/**
 * Приём офлайн-операций с терминала: каждая операция пачки применяется в своей
 * транзакции арендатора и получает свою квитанцию.
 *
 * Повторная доставка с тем же `clientOperationId` отсекается таблицей
 * `inbound_operation` и возвращается как [SyncResult.Duplicate].
 */
class SyncService(
    private val dataSource: DataSource,
    private val documents: DocumentService,
    private val stock: StockLedger = JdbcStockLedger(),
    private val marking: MarkingService = JdbcMarkingService(),
    private val egais: EgaisService = JdbcEgaisService(),
    private val integration: IntegrationService? = null,
    private val marketplace: MarketplaceService? = null,
    private val analytics: AnalyticsService = JdbcAnalyticsService(),
    private val packaging: PackagingService = JdbcPackagingService(),
    private val packingLists: PackingListService = JdbcPackingListService(),
    private val json: Json = Json.Default,
) {

    /**
     * Shared by receive for unexpected failures and by describe for domain rejections.
     */
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Returns exactly one result per input, in input order. An empty batch gives an empty list.
     */
    fun receive(tenantId: UUID, deviceId: UUID, batch: List<SyncOperation>): List<SyncResult> =
        // Одна операция — одна транзакция, и ни одна не рушит всю пачку.
        batch.map {
            // Anything thrown here is caught, including an IllegalArgumentException from a
            // malformed UUID string, so later operations in the batch still run.
            try {
                applyOne(tenantId, deviceId, it)
            } catch (failure: Throwable) {
                // The failure is passed both as a placeholder argument and as the last argument,
                // so SLF4J logs its message and its stack trace.
                log.error(
                    "Операция {} устройства {} не обработана: {}", it.clientOperationId, deviceId, failure.toString(), failure,
                )
                // The operator sees only the generic text. The real cause stays in the log.
                SyncResult.Rejected(
                    clientOperationId = it.clientOperationId,
                    reason = RejectionMessage.GENERIC,
                )
            }
        }

    /**
     * The clientOperationId is parsed before the claim. A malformed id throws, and receive turns
     * that into a generic rejection without writing any inbound row.
     */
    private fun applyOne(tenantId: UUID, deviceId: UUID, operation: SyncOperation): SyncResult =
        TenantContext.withTenant(dataSource, tenantId) { c ->
            val operationId = UUID.fromString(operation.clientOperationId)
            // The claim comes before apply, so a redelivered operation is answered as a duplicate
            // without touching documents or stock a second time.
            if (!claim(c, tenantId, deviceId, operation, operationId)) {
                SyncResult.Duplicate(operation.clientOperationId)
            } else {
                val result = apply(c, tenantId, deviceId, operation)
                // A quantity is reported back only when the domain call's value is a Quantity. For
                // example, a value holding 1500 thousandths returns 1500. Any other value returns
                // null.
                if (result is DomainResult.Ok) {
                    SyncResult.Accepted(
                        operation.clientOperationId,
                        (result.value as? Quantity)?.thousandths,
                    )
                } else {
                    // Отброшенная строка не должна попасть в итог. Claim — часть той же
                    // транзакции, и откат снимает и её: повтор после исправления пройдёт заново.
                    c.rollback()
                    // Any result that is not Ok is treated as Err. describe turns its error into
                    // operator text.
                    SyncResult.Rejected(operation.clientOperationId, describe((result as DomainResult.Err).error))
                }
            }
        }

    /**
     * Writes the delivery row with result 'ACCEPTED' up front. If the operation is later rejected,
     * the rollback in applyOne removes this row.
     */
    private fun claim(
        c: Connection,
        tenantId: UUID,
        deviceId: UUID,
        operation: SyncOperation,
        operationId: UUID,
    ): Boolean {
        // Таблица отвечает только за доставку, не за факт: false — операция с этим id уже принималась.
        c.prepareStatement(
            """
            INSERT INTO inbound_operation
                   (id, tenant_id, device_id, client_operation_id, kind, payload, result, processed_at)
            VALUES (?, ?, ?, ?, ?, ?::jsonb, 'ACCEPTED', now())
            ON CONFLICT (tenant_id, client_operation_id) DO NOTHING
            """.trimIndent(),
        ).use { ps ->
            ps.setObject(1, UUID.randomUUID())
            // The conflict key is (tenant_id, client_operation_id) and leaves out the device. The
            // same id sent from a second device of the tenant is therefore also a duplicate.
            ps.setObject(2, tenantId)
            ps.setObject(3, deviceId)
            ps.setObject(4, operationId)
            ps.setString(5, kindOf(operation.payload))
            ps.setString(6, json.encodeToString(OperationPayload.serializer(), operation.payload))
            // Returns 1 when the row was inserted and 0 when ON CONFLICT skipped it.
            return ps.executeUpdate() == 1
        }
    }

    /**
     * Maps each payload type to a single domain call. A return@apply with an Err ends the
     * operation early, and applyOne then rolls back everything already written on c.
     */
    private fun apply(
        c: Connection,
        tenantId: UUID,
        deviceId: UUID,
        operation: SyncOperation,
    ): DomainResult<Any?> =
        when (val payload = operation.payload) {
            is OperationPayload.Scan -> {
                // The quantity is validated before any lookup. An invalid value is returned as the
                // operation's error unchanged.
                val qty = Quantity.ofThousandths(payload.quantityMilli)
                if (qty is DomainResult.Err) {
                    qty
                } else {
                    // Without a cellCode, cellId stays null and the document is not loaded for the
                    // cell lookup.
                    val documentId = UUID.fromString(payload.documentId)
                    // Штрихкод ячейки — что напечатано на этикетке; в документ пишется id ячейки.
                    // Неизвестный штрихкод — явный отказ, а не скан в никуда.
                    val cellId = payload.cellCode?.let { code ->
                        val doc = documents.find(c, documentId)
                            ?: return@apply DocumentError.DocumentNotFound.err()
                        // The cell is looked up in the document's own warehouse, so the same code
                        // in another warehouse does not match.
                        stock.findCell(c, doc.warehouseId, code)?.id
                            ?: return@apply WarehouseError.UnknownCell(code).err()
                    }
                    val outcome = documents.recordScan(
                        c, documentId, UUID.fromString(payload.productId), (qty as DomainResult.Ok).value,
                        cellId, payload.lotCode, payload.expiryOn, payload.serialCode, deviceId,
                    )
                    // Скан в короб: содержимое короба пишется в той же транзакции, что и сам скан.
                    if (outcome is DomainResult.Ok && payload.packCode != null) {
                        // This call receives the raw productId string and quantityMilli rather
                        // than the parsed values. It runs only after the scan succeeded.
                        val linked = packingLists.addUnitContent(
                            c, tenantId, payload.packCode, payload.productId, payload.quantityMilli,
                            payload.lotCode, payload.expiryOn, payload.serialCode, payload.packLevel,
                        )
                        // A failed pack link rejects the whole operation. The rollback then also
                        // undoes the scan recorded just above.
                        if (linked is DomainResult.Err) return@apply linked
                    }
                    outcome
                }
            }
            is OperationPayload.SealPackingList -> packingLists.seal(
                c, tenantId, payload.packageCode, UUID.fromString(payload.documentId), deviceId,
            )
            is OperationPayload.CompleteDocument -> complete(c, tenantId, payload)
            is OperationPayload.LineNote ->
                documents.applyDiscrepancyReason(c, UUID.fromString(payload.documentId), payload.reason, UUID.fromString(payload.productId))
            // Неизвестный вид маркировки считается приёмкой.
            is OperationPayload.ScanCis -> {
                // The analytics event is written on c before marking.apply. If marking fails, the
                // rollback removes the event too.
                analytics.record(c, tenantId, "cis_scanned")
                marking.apply(
                    c,
                    tenantId,
                    UUID.fromString(payload.documentId),
                    payload.raw,
                    payload.kind.uppercase().let { code -> MarkingKind.entries.firstOrNull { it.name == code } }
                        ?: MarkingKind.RECEIVE,
                    UUID.fromString(operation.clientOperationId),
                    payload.parentRaw,
                )
            }

            is OperationPayload.AggregatePack -> packaging.aggregate(
                c,
                tenantId,
                UUID.fromString(payload.documentId),
                payload.parentCode,
                payload.childCode,
                payload.parentLevel,
                payload.childLevel,
            )
            is OperationPayload.DisaggregatePack -> packaging.disaggregate(c, payload.childCode)

            // Битый base64 не роняет операцию: фото уходит без байтов.
            // Пустой productId — фото ко всему документу.
            is OperationPayload.LinePhoto -> {
                // Both a missing payloadBase64 and one that fails to decode give null bytes.
                val bytes = payload.payloadBase64?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                // A blank productId becomes null, and the photo is attached to the document
                // instead of a line.
                documents.attachPhoto(
                    c,
                    tenantId,
                    UUID.fromString(payload.documentId),
                    payload.productId.takeIf { it.isNotBlank() }?.let(UUID::fromString),
                    payload.sha256,
                    payload.contentType,
                    bytes,
                )
            }

            is OperationPayload.ScanAlcoholMark -> {
                // As with CIS scans, the analytics row is only kept if registerMark succeeds.
                analytics.record(c, tenantId, "alcohol_scanned")
                egais.registerMark(c, tenantId, UUID.fromString(payload.documentId), payload.mark)
            }
        }

    /**
     * Order matters: status change, optional reason, then posting, then notifications. Any Err
     * returns early, and applyOne's rollback also reverts the COMPLETED status.
     */
    private fun complete(
        c: Connection,
        tenantId: UUID,
        payload: OperationPayload.CompleteDocument,
    ): DomainResult<Any?> {
        val documentId = UUID.fromString(payload.documentId)
        // The status change is attributed to "DEVICE", with null for the last argument.
        val completion = documents.changeStatus(c, documentId, DocumentStatus.COMPLETED, "DEVICE", null)
        if (completion is DomainResult.Err) return completion
        payload.discrepancyReason?.let { reason ->
            val noted = documents.applyDiscrepancyReason(c, documentId, reason)
            if (noted is DomainResult.Err) return noted
        }
        // Проведение меняет остатки в одной транзакции с переводом в COMPLETED.
        val document = documents.find(c, documentId)
            ?: return DocumentError.DocumentNotFound.err()
        // Each line is posted with its actual quantity in thousandths, together with its cell, lot
        // and expiry.
        val movements = documents.findLines(c, documentId).map {
            StockMovement(it.productId, it.cellId, it.actual.thousandths, it.lotCode, it.expiryOn)
        }
        // destWarehouseId is passed through for document types that move stock into a second
        // warehouse.
        val posting = stock.applyCompletedDocument(
            c, tenantId, document.type, document.warehouseId, movements,
            document.destWarehouseId, documentId,
        )
        if (posting is DomainResult.Err) return posting
        // Внешние уведомления — в той же транзакции, что и перевод в COMPLETED.
        integration?.notifyCompleted(c, tenantId, documentId)
        marketplace?.complete(c, documentId)
        // The event JSON is built by string interpolation from the document id and type.
        analytics.record(c, tenantId, "document_completed", """{"id":"$documentId","type":"${document.type}"}""")
        // The posting result becomes the operation's value, so applyOne reports a quantity only if
        // posting returns a Quantity.
        return posting
    }

    /**
     * The when has no else branch, so a new OperationPayload subtype will not compile until it is
     * added here as well as in apply. The value goes into the kind column.
     */
    private fun kindOf(payload: OperationPayload): String = when (payload) {
        is OperationPayload.Scan -> "SCAN"
        is OperationPayload.CompleteDocument -> "COMPLETE_DOCUMENT"
        is OperationPayload.ScanCis -> "SCAN_CIS"
        is OperationPayload.ScanAlcoholMark -> "SCAN_ALCOHOL_MARK"
        is OperationPayload.SealPackingList -> "SEAL_PACKING_LIST"
        is OperationPayload.LineNote -> "LINE_NOTE"
        is OperationPayload.AggregatePack -> "AGGREGATE_PACK"
        is OperationPayload.DisaggregatePack -> "DISAGGREGATE_PACK"
        is OperationPayload.LinePhoto -> "LINE_PHOTO"
    }

    /**
     * Причина отказа, понятная оператору терминала.
     */
    private fun describe(error: DomainError): String {
        // Errors that have no text of their own come back as RejectionMessage.GENERIC.
        val message = RejectionMessage.forOperator(error)
        // Общий текст значит, что для этой ошибки нет своего сообщения, — такие видны в журнале.
        if (message == RejectionMessage.GENERIC) {
            // Warn level makes errors still lacking an operator message easy to find. Known
            // rejections are only logged at debug.
            log.warn("Отказ без текста для оператора: {}", error)
        } else {
            log.debug("Отказ операции: {}", error)
        }
        return message
    }
}
