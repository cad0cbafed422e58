package ru.ixlevia.server.documents

import java.sql.Connection
import java.time.Instant
import java.util.UUID

import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.crossdock.CrossDockPlan
import ru.ixlevia.domain.document.DocumentStatus
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.shelflife.ShelfLifePolicy
import ru.ixlevia.domain.value.Quantity

/**
 * Порт чтения и изменения документов.
 */
interface DocumentService {
    /** Политика сроков годности арендатора. */
    fun shelfLifePolicy(c: Connection, tenantId: UUID): ShelfLifePolicy

    /**
     * Stores [policy] for [tenantId]; [shelfLifePolicy] returns it afterwards.
     */
    fun setShelfLifePolicy(c: Connection, tenantId: UUID, policy: ShelfLifePolicy)

    fun list(c: Connection): List<DocumentSummary>
    /**
     * Returns null when no document has [documentId].
     */
    fun find(c: Connection, documentId: UUID): DocumentSummary?
    fun findLines(c: Connection, documentId: UUID): List<DocumentLineView>

    /**
     * Создать складскую задачу для конкретного устройства — документ типа
     * [type]. [planned] — плановые количества по товарам; каждая пара
     * превращается в строку [PlannedLine].
     */
    fun createTask(
        c: Connection,
        tenantId: UUID,
        warehouseId: UUID,
        deviceId: UUID,
        planned: Map<UUID, Long>,
        type: DocumentType = DocumentType.INVENTORY,
        destWarehouseId: UUID? = null,
        blind: Boolean = false,
        requireCell: Boolean = false,
        sourceRef: String? = null,
        reason: String? = null,
        priceMilli: Long? = null,
    ): DomainResult<UUID> = createTask(
        c,
        tenantId,
        warehouseId,
        deviceId,
        planned.map { PlannedLine(it.key, it.value) },
        type,
        destWarehouseId,
        blind,
        requireCell,
        sourceRef,
        reason,
        null,
        priceMilli,
    )

    /** Создать складскую задачу из готовых плановых строк [lines]. */
    fun createTask(
        c: Connection,
        tenantId: UUID,
        warehouseId: UUID,
        deviceId: UUID,
        lines: List<PlannedLine>,
        type: DocumentType = DocumentType.INVENTORY,
        destWarehouseId: UUID? = null,
        blind: Boolean = false,
        requireCell: Boolean = false,
        sourceRef: String? = null,
        reason: String? = null,
        reasonComment: String? = null,
        priceMilli: Long? = null,
    ): DomainResult<UUID>

    /** Инвентаризационная задача одной командой; ошибка создания — исключение. */
    fun createInventoryTask(
        c: Connection,
        tenantId: UUID,
        warehouseId: UUID,
        deviceId: UUID,
        planned: Map<UUID, Long>,
    ): UUID = when (val created = createTask(c, tenantId, warehouseId, deviceId, planned, DocumentType.INVENTORY)) {
        is DomainResult.Ok -> created.value
        is DomainResult.Err -> error(created.error.toString())
    }

    /** Момент последнего изменения документов или null. */
    fun latestChange(c: Connection): Instant?

    /** Задачи, назначенные устройству. */
    fun findAssigned(c: Connection, deviceId: UUID): List<DocumentSummary>

    /**
     * Фиксация скана товара на позиции документа: [increment] добавляется к
     * фактическому количеству строки, которое и возвращается.
     */
    fun recordScan(
        c: Connection,
        documentId: UUID,
        productId: UUID,
        increment: Quantity,
        cellId: UUID? = null,
        lotCode: String? = null,
        expiryOn: String? = null,
        serialCode: String? = null,
        deviceId: UUID? = null,
    ): DomainResult<Quantity>

    /**
     * Вложить фото к документу или к позиции (productId). Возвращает
     * метаданные записи.
     */
    fun attachPhoto(
        c: Connection,
        tenantId: UUID,
        documentId: UUID,
        productId: UUID?,
        sha256: String,
        contentType: String,
        payload: ByteArray?,
    ): DomainResult<DocumentAttachmentView>

    /** Метаданные всех вложений документа. */
    fun listAttachments(c: Connection, documentId: UUID): List<DocumentAttachmentView>

    /** План кросс-докинга для приёмки [receiptDocumentId]. */
    fun crossDockPlan(c: Connection, receiptDocumentId: UUID): DomainResult<CrossDockPlan>

    /** Статистика завершённых документов по устройствам. */
    fun completionStats(c: Connection): List<DeviceCompletionStat>

    /** Байты вложения для скачивания. */
    fun loadAttachment(c: Connection, attachmentId: UUID): AttachmentContent?

    /** Назначить документ на устройство. */
    fun assignDevice(c: Connection, tenantId: UUID, documentId: UUID, deviceId: UUID)

    /** Устройства, которым документ назначен. */
    fun assignedDevices(c: Connection, documentId: UUID): List<UUID>

    /** Серийный номер единицы — строка документа. */
    fun recordSerial(c: Connection, documentId: UUID, productId: UUID, serial: String): DomainResult<String>

    /** Зафиксированные серийные номера документа. */
    fun listSerials(c: Connection, documentId: UUID): List<DocumentSerialView>

    /** Назначить причину расхождения по строке ([productId]) или всем (null). */
    fun applyDiscrepancyReason(
        c: Connection,
        documentId: UUID,
        reason: String,
        productId: UUID? = null,
    ): DomainResult<String>

    /** [actorType]/[actorId] — инициатор для журнала. */
    fun changeStatus(
        c: Connection,
        documentId: UUID,
        target: DocumentStatus,
        actorType: String,
        actorId: UUID?,
    ): DomainResult<DocumentStatus>
}
