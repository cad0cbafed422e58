/*
 * Serves the /v1/documents REST endpoints for warehouse documents: listing and viewing them with
 * reconciled lines, creating tasks, assigning devices, the tenant shelf-life policy, photo
 * attachments and cross-dock plans. Every handler runs its work inside scope.inTenant, which
 * supplies a connection and the calling principal, and passes that connection to DocumentService,
 * StockLedger, TenantProvisioning or the optional IntegrationService. Domain failures
 * (DomainResult.Err, rejected policy values, bad or unknown cell codes) become BAD_REQUEST via
 * ResponseStatusException, and absent documents, devices or attachments become NOT_FOUND. Results
 * are returned either as DTOs or as plain string-keyed maps built from the service results.
 */
package ru.ixlevia.server.app.api

import java.util.Base64
import java.util.UUID
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import ru.ixlevia.domain.DomainResult
import ru.ixlevia.domain.document.DocumentType
import ru.ixlevia.domain.reconciliation.Reconciliation
import ru.ixlevia.domain.shelflife.ShelfLifePolicy
import ru.ixlevia.domain.value.CellCode
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.documents.DocumentService
import ru.ixlevia.server.documents.PlannedLine
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.warehouse.StockLedger

/**
 * integrations defaults to null; in that case list() uses an empty map, so every list item has a
 * null number.
 */
@RestController
@RequestMapping("/v1/documents")
class DocumentController(
    private val scope: TenantScope,
    private val documents: DocumentService,
    private val stock: StockLedger,
    private val tenants: TenantProvisioning,
    private val integrations: IntegrationService? = null,
) {
    /**
     * For each document the lines are loaded and reconciled planned against actual, so findLines
     * runs once per document; the same reconciled list feeds the line count, the ListTriage
     * counters and hasDiscrepancies.
     */
    @GetMapping
    @PreAuthorize("hasRole('USER')")
    fun list(): List<DocumentListItem> = scope.inTenant { conn, _ ->
        val externalById = integrations?.externalNumbers(conn) ?: emptyMap()
        documents.list(conn).map { doc ->
            val lines = documents.findLines(conn, doc.id)
                .map { Reconciliation.reconcileLine(it.planned, it.actual) }
            // Computed once per document and used only as the second argument of
            // ListTriage.discrepancies.
            val finished = ListTriage.isFinished(doc.status)
            // number is looked up by document id in the integration map and stays null when the
            // document has no external number.
            DocumentListItem(
                id = doc.id.toString(),
                number = externalById[doc.id],
                type = doc.type.name,
                status = doc.status.name,
                warehouseId = doc.warehouseId.toString(),
                lines = lines.size,
                scanned = ListTriage.scanned(lines),
                discrepancies = ListTriage.discrepancies(lines, finished),
                updatedAt = doc.updatedAt?.toString(),
                hasDiscrepancies = Reconciliation.hasDiscrepancies(lines),
            )
        }
    }

    /**
     * The policy is read for the principal's tenant, and its two thresholds are copied into the
     * response DTO.
     */
    @GetMapping("/shelf-life-policy")
    @PreAuthorize("hasRole('USER')")
    fun shelfLifePolicy(): ShelfLifePolicyResponse = scope.inTenant { conn, principal ->
        val p = documents.shelfLifePolicy(conn, principal.tenantId)
        ShelfLifePolicyResponse(p.minRemainingDays, p.minRemainingPercent)
    }

    /**
     * The request DTO doubles as the response type, so a client can send back exactly what the GET
     * returned.
     */
    @PutMapping("/shelf-life-policy")
    @PreAuthorize("hasRole('USER')")
    fun setShelfLifePolicy(@RequestBody request: ShelfLifePolicyResponse): ShelfLifePolicyResponse =
        scope.inTenant { conn, principal ->
            // Инвариант валидируется в доменном VO ShelfLifePolicy.
            val policy = try {
                ShelfLifePolicy(
                    request.minRemainingDays,
                    request.minRemainingPercent,
                )
            } catch (e: IllegalArgumentException) {
                // The validation message from ShelfLifePolicy becomes the 400 reason, so the
                // client sees which threshold was rejected.
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, e.message)
            }
            // Stored only after construction succeeded; the response echoes the values held by the
            // validated policy object.
            documents.setShelfLifePolicy(conn, principal.tenantId, policy)
            ShelfLifePolicyResponse(policy.minRemainingDays, policy.minRemainingPercent)
        }

    /**
     * Flow: parse the type, resolve cells, build planned lines, create the task, then attach any
     * extra devices; any Err or unknown value stops the request with 400 before or at createTask.
     */
    @PostMapping
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun create(@RequestBody request: CreateInventoryTaskRequest): Map<String, String> =
        scope.inTenant { conn, principal ->
            val type = DocumentType.parse(request.type)
                ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "неизвестный тип документа")
            // The cell map is built for this warehouse only, so a code that exists only in another
            // warehouse is reported as not found; the map is built even when the flat planned
            // branch is used.
            val warehouseId = UUID.fromString(request.warehouseId)
            // Резолвим коды ячеек в id (неизвестная — явная ошибка).
            val cellsByCode = stock.listCells(conn, warehouseId).associate { it.code to it.id }
            // Строки с лотом и сроком годности (если заданы); иначе — плоские planned.
            val planned = if (request.lines.isNotEmpty()) {
                // A missing or blank cellCode gives a null cellId; a non-blank one must both parse
                // through CellCode.parse and exist in this warehouse, otherwise the request fails
                // with 400.
                request.lines.map { line ->
                    val cellId = line.cellCode?.takeIf { it.isNotBlank() }?.let { code ->
                        val parsed = when (val result = CellCode.parse(code)) {
                            is DomainResult.Err ->
                                throw ResponseStatusException(HttpStatus.BAD_REQUEST, result.error.toString())
                            is DomainResult.Ok -> result.value
                        }
                        // The lookup key is parsed.value from the CellCode, not the raw request
                        // string.
                        cellsByCode[parsed.value]
                            ?: throw ResponseStatusException(
                                HttpStatus.BAD_REQUEST,
                                "ячейка ${parsed.value} не найдена",
                            )
                    }
                    // Blank lotCode and expiryOn are turned into null, so an empty string is never
                    // passed on as a lot or date.
                    PlannedLine(
                        productId = UUID.fromString(line.productId),
                        plannedMilli = line.plannedMilli,
                        cellId = cellId,
                        lotCode = line.lotCode?.takeIf { it.isNotBlank() },
                        expiryOn = line.expiryOn?.takeIf { it.isNotBlank() },
                    )
                }
            } else {
                // Used only when lines is empty; each entry is destructured into product id and
                // quantity, e.g. ("p1", 5000) becomes a PlannedLine with only productId and a
                // planned quantity of 5000.
                request.planned.map { (productId, qty) ->
                    PlannedLine(UUID.fromString(productId), qty)
                }
            }
            // The optional destination warehouse is parsed only when present; the remaining
            // request flags and reason fields go through unchanged.
            val created = documents.createTask(
                c = conn,
                tenantId = principal.tenantId,
                warehouseId = warehouseId,
                deviceId = UUID.fromString(request.deviceId),
                lines = planned,
                type = type,
                destWarehouseId = request.destWarehouseId?.let(UUID::fromString),
                blind = request.blind,
                requireCell = request.requireCell,
                sourceRef = request.sourceRef,
                reason = request.reason,
                reasonComment = request.reasonComment,
                priceMilli = request.priceMilli,
            )
            // A creation failure becomes 400 with the domain error text, and in that case no extra
            // devices are assigned.
            val taskId = when (created) {
                is DomainResult.Err ->
                    throw ResponseStatusException(HttpStatus.BAD_REQUEST, created.error.toString())
                is DomainResult.Ok -> created.value
            }
            // Runs after creation because assignment needs the new task id; each extra device id
            // is assigned in list order.
            request.extraDeviceIds.forEach { extra ->
                documents.assignDevice(conn, principal.tenantId, taskId, UUID.fromString(extra))
            }
            // Only the new task id is returned, together with the 201 status from the annotation.
            mapOf("id" to taskId.toString())
        }

    /**
     * Checks run in order: deviceId present in the body, document found, device among the tenant's
     * devices; only then is the device assigned.
     */
    @PostMapping("/{id}/assign")
    @PreAuthorize("hasRole('USER')")
    fun assign(@PathVariable id: String, @RequestBody body: Map<String, String>): Map<String, String> =
        scope.inTenant { conn, principal ->
            val deviceId = body["deviceId"]
                ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Не указано устройство")
            val docId = UUID.fromString(id)
            documents.find(conn, docId)
                ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "Задание не найдено")
            val device = UUID.fromString(deviceId)
            // All of the tenant's devices are loaded and searched linearly for a matching id.
            if (tenants.listDevices(conn).none { it.id == device }) {
                throw ResponseStatusException(HttpStatus.NOT_FOUND, "Устройство не найдено")
            }
            documents.assignDevice(conn, principal.tenantId, docId, device)
            // Echoes the path id and body deviceId as the strings that were sent.
            mapOf("id" to id, "deviceId" to deviceId)
        }

    /**
     * Returns the ids of devices assigned to the document, converted to strings.
     */
    @GetMapping("/{id}/devices")
    @PreAuthorize("hasRole('USER')")
    fun devices(@PathVariable id: String): List<String> = scope.inTenant { conn, _ ->
        documents.assignedDevices(conn, UUID.fromString(id)).map { it.toString() }
    }

    /**
     * Builds the full document view: reconciled lines with cell codes, attachment metadata,
     * serials and an overall discrepancy flag.
     */
    @GetMapping("/{id}")
    @PreAuthorize("hasRole('USER')")
    fun view(@PathVariable id: String): DocumentView = scope.inTenant { conn, _ ->
        val docId = UUID.fromString(id)
        // The cell id-to-code map comes from the document's own warehouse.
        val doc = documents.find(conn, docId) ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        // Подгружаем id→код ячеек склада документа.
        val cellCodes = stock.listCells(conn, doc.warehouseId).associate { it.id to it.code }
        // cell is null when the line has no cell or its id is not in that warehouse's cell list.
        val lines = documents.findLines(conn, docId).map { line ->
            val reconciled = Reconciliation.reconcileLine(line.planned, line.actual)
            // plannedMilli is null when the line has no planned quantity; delta and status come
            // from the reconciliation.
            ReconciledLine(
                productId = line.productId.toString(),
                plannedMilli = line.planned?.thousandths,
                actualMilli = line.actual.thousandths,
                deltaMilli = reconciled.delta.thousandths,
                status = reconciled.status.name,
                lotCode = line.lotCode,
                expiryOn = line.expiryOn,
                discrepancyReason = line.discrepancyReason,
                cell = line.cellId?.let { cellCodes[it] },
            )
        }
        // The lines are fetched and reconciled a second time here, only to compute
        // hasDiscrepancies for the whole document.
        val reconciliations = documents.findLines(conn, docId)
            .map { Reconciliation.reconcileLine(it.planned, it.actual) }
        // Attachment metadata only; the bytes are served by the separate attachment endpoint.
        val photos = documents.listAttachments(conn, docId).map {
            DocumentPhotoView(it.id.toString(), it.productId?.toString(), it.sha256, it.contentType)
        }
        val serials = documents.listSerials(conn, docId).map {
            DocumentSerialItem(it.productId.toString(), it.serial)
        }
        // Arguments are positional, so their order must match the DocumentView constructor.
        DocumentView(
            id, doc.type.name, doc.status.name,
            Reconciliation.hasDiscrepancies(reconciliations),
            doc.blind, lines, photos, serials,
        )
    }

    /**
     * Open to DEVICE as well as USER, so devices can upload photos while working on a document.
     */
    @PostMapping("/{id}/attachments")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun attach(
        @PathVariable id: String,
        @RequestBody body: PhotoAttachRequest,
    ): Map<String, String> = scope.inTenant { conn, principal ->
        // Некорректный base64 даёт null вместо ошибки.
        val bytes = body.payloadBase64?.let {
            // bytes is also null when payloadBase64 is absent, so attachPhoto gets the same null
            // for a missing and for a malformed payload and decides how to treat it.
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        }
        val saved = documents.attachPhoto(
            conn, principal.tenantId, UUID.fromString(id),
            body.productId?.let(UUID::fromString),
            body.sha256, body.contentType, bytes,
        )
        // An Err from attachPhoto becomes 400 with the domain error text.
        val attachment = when (saved) {
            is DomainResult.Err ->
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, saved.error.toString())
            is DomainResult.Ok -> saved.value
        }
        // Returns the id, sha256 and kind of the stored attachment.
        mapOf("id" to attachment.id.toString(), "sha256" to attachment.sha256, "kind" to attachment.kind)
    }

    /**
     * The attachment is loaded by attachmentId through the tenant connection.
     */
    @GetMapping("/{id}/attachments/{attachmentId}")
    @PreAuthorize("hasRole('USER')")
    fun attachment(
        @PathVariable id: String,
        @PathVariable attachmentId: String,
    ): ResponseEntity<ByteArray> = scope.inTenant { conn, _ ->
        val content = documents.loadAttachment(conn, UUID.fromString(attachmentId))
            ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "снимок не найден")
        // The ETag is the sha256 in double quotes; max-age 86400 lets a private cache keep the
        // bytes for 24 hours.
        ResponseEntity.ok()
            .header("Content-Type", content.contentType)
            .header("ETag", "\"${content.sha256}\"")
            .header("Cache-Control", "private, max-age=86400")
            .body(content.bytes)
    }

    // План кросс-дока по документу.
    @GetMapping("/{id}/cross-dock")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun crossDock(@PathVariable id: String): Map<String, Any> = scope.inTenant { conn, _ ->
        val plan = when (val outcome = documents.crossDockPlan(conn, UUID.fromString(id))) {
            is DomainResult.Err ->
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, outcome.error.toString())
            is DomainResult.Ok -> outcome.value
        }
        // The plan is flattened into three lists of plain maps: per-order moves, quantities left
        // for storage, and order demand that was not met.
        mapOf(
            "moves" to plan.moves.map {
                mapOf(
                    "orderId" to it.orderId,
                    "productId" to it.productId,
                    "quantityMilli" to it.quantityMilli,
                )
            },
            "toStorage" to plan.toStorage.map {
                mapOf(
                    "productId" to it.productId,
                    "quantityMilli" to it.quantityMilli,
                )
            },
            "unmetDemand" to plan.unmetDemand.map {
                mapOf(
                    "orderId" to it.orderId,
                    "productId" to it.productId,
                    "requiredMilli" to it.requiredMilli,
                )
            },
        )
    }

    /**
     * Lists attachment metadata as nullable string maps; productId is null for attachments not
     * tied to a product.
     */
    @GetMapping("/{id}/attachments")
    @PreAuthorize("hasRole('USER')")
    fun attachments(@PathVariable id: String): List<Map<String, String?>> =
        scope.inTenant { conn, _ ->
            documents.listAttachments(conn, UUID.fromString(id)).map {
                mapOf(
                    "id" to it.id.toString(),
                    "productId" to it.productId?.toString(),
                    "kind" to it.kind,
                    "sha256" to it.sha256,
                    "contentType" to it.contentType,
                )
            }
        }
}
