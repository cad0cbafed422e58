/*
 * Serves the /v1 REST endpoints for a tenant's warehouses, cells, stock, incoming transfers and
 * terminal devices. Every handler except the QR one runs inside scope.inTenant, which supplies a
 * context c for every service call and the caller's principal, whose tenantId is passed to the
 * calls that create records or accept transfers. Writes go through WarehouseProvisioning,
 * IdentityService or StockLedger, and most responses are then built by reading the record back
 * from a StockLedger or TenantProvisioning listing. Device registration and re-pairing create a
 * secret, store only its PasswordEncoder hash, and return the plain secret once, inside a pairing
 * string that the QR endpoint can render.
 */
package ru.ixlevia.server.app.api

import jakarta.servlet.http.HttpServletRequest
import java.util.UUID
import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.crypto.password.PasswordEncoder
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
import ru.ixlevia.domain.value.CellCode
import ru.ixlevia.protocol.DevicePairing
import ru.ixlevia.server.app.DeploymentProperties
import ru.ixlevia.server.app.onboarding.OnboardingService
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.identity.IdentityService
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.warehouse.StockLedger
import ru.ixlevia.server.warehouse.WarehouseProvisioning

/** Остатки, ячейки и перемещения склада. */
@RestController
@RequestMapping("/v1")
class WarehouseController(
    private val scope: TenantScope,
    private val stock: StockLedger,
    private val tenants: TenantProvisioning,
    private val warehouses: WarehouseProvisioning,
    private val identity: IdentityService,
    private val passwords: PasswordEncoder,
    private val deployment: DeploymentProperties,
) {
    /** Входящие транзиты склада: строки ещё не принятых перемещений. */
    @GetMapping("/warehouses/{id}/in-transit")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun inTransit(@PathVariable id: String): List<Map<String, Any?>> = scope.inTenant { c, _ ->
        stock.listInTransit(c, UUID.fromString(id)).map {
            // Each transit line becomes a flat map: the ids are turned into strings, and lot,
            // expiry and quantityMilli are passed through unchanged.
            mapOf(
                "documentId" to it.documentId.toString(),
                "productId" to it.productId.toString(),
                "lotCode" to it.lotCode,
                "expiryOn" to it.expiryOn,
                "quantityMilli" to it.quantityMilli,
            )
        }
    }

    /** Приёмка транзита: тело — `{productId: accepted_qty}`; в ответе принятое и недостача. */
    @PostMapping("/transfers/{documentId}/accept")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun acceptTransfer(
        @PathVariable documentId: String,
        @RequestBody body: Map<String, Long>,
    ): Map<String, Any?> = scope.inTenant { c, principal ->
        val accepted = body.mapKeys { UUID.fromString(it.key) }
        // Body keys must be product UUID strings, and a key that does not parse throws before the
        // ledger is called. A DomainResult.Err from the ledger becomes 409, with the error's
        // toString as the reason.
        when (val outcome = stock.acceptTransfer(c, principal.tenantId, UUID.fromString(documentId), accepted)) {
            is DomainResult.Err -> throw ResponseStatusException(HttpStatus.CONFLICT, outcome.error.toString())
            is DomainResult.Ok -> {
                val result = outcome.value
                // Both lists have the same entry shape, productId as a string plus quantityMilli,
                // so a client can match shortage rows against accepted rows by productId.
                mapOf(
                    "accepted" to result.accepted.map {
                        mapOf("productId" to it.productId.toString(), "quantityMilli" to it.quantityMilli)
                    },
                    "shortage" to result.shortage.map {
                        mapOf("productId" to it.productId.toString(), "quantityMilli" to it.quantityMilli)
                    },
                )
            }
        }
    }

    /** Список складов тенанта. */
    @GetMapping("/warehouses")
    @PreAuthorize("hasRole('USER')")
    fun warehouses(): List<WarehouseResponse> = scope.inTenant { c, _ ->
        stock.listWarehouses(c).map { WarehouseResponse(it.id.toString(), it.code, it.name) }
    }

    /** Веб создаёт новый склад: сервер генерирует UUID. */
    @PostMapping("/warehouses")
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun createWarehouse(@RequestBody body: CreateWarehouseRequest): WarehouseResponse =
        scope.inTenant { c, principal ->
            val code = body.code.trim()
            // A blank name falls back to the trimmed code, e.g. code " A1 " with name "  " gives
            // code "A1" and name "A1".
            val name = body.name.trim().ifBlank { code }
            // The check runs after trimming, so a code made only of spaces is rejected with 400
            // and nothing is created.
            if (code.isBlank()) {
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Код склада обязателен")
            }
            // The id is always generated here; the client has no way to choose it.
            val id = UUID.randomUUID()
            // The created warehouse is not returned directly. It is found again by code in the
            // tenant listing, so the response shows what the ledger holds for that code.
            warehouses.createWarehouse(c, principal.tenantId, id, code, name)
            // Возвращаем склад, найденный по коду; если его нет — ответ по сгенерированному id.
            stock.listWarehouses(c).firstOrNull { it.code == code }
                ?.let { WarehouseResponse(it.id.toString(), it.code, it.name) }
                ?: WarehouseResponse(id.toString(), code, name)
        }

    /** Переименование склада. */
    @PutMapping("/warehouses/{id}")
    @PreAuthorize("hasRole('USER')")
    fun renameWarehouse(
        @PathVariable id: String,
        @RequestBody body: RenameWarehouseRequest,
    ): WarehouseResponse = scope.inTenant { c, _ ->
        val name = body.name.trim()
        // The name is checked before the id is parsed, so a blank name with a malformed id gives
        // 400, not 404.
        if (name.isBlank()) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Название склада обязательно")
        }
        // A malformed id gets the same 404 and message as a warehouse that does not exist.
        val warehouseId = runCatching { UUID.fromString(id) }.getOrElse {
            throw ResponseStatusException(HttpStatus.NOT_FOUND, "склад не найден")
        }
        // A false result from renameWarehouse is treated as "no such warehouse in this tenant".
        if (!warehouses.renameWarehouse(c, warehouseId, name)) {
            throw ResponseStatusException(HttpStatus.NOT_FOUND, "склад не найден")
        }
        // The result is read back from the listing, and first throws if the renamed warehouse is
        // not there.
        stock.listWarehouses(c).first { it.id == warehouseId }
            .let { WarehouseResponse(it.id.toString(), it.code, it.name) }
    }

    /** Остатки склада с расшифровкой ячейки в `cell_code`. */
    @GetMapping("/warehouses/{id}/stock")
    @PreAuthorize("hasRole('USER')")
    fun stock(@PathVariable id: String): List<StockResponse> = scope.inTenant { c, _ ->
        val warehouseId = UUID.fromString(id)
        // Коды ячеек склада по id — для расшифровки ячейки в каждой строке остатка.
        val cellCodes = stock.listCells(c, warehouseId).associate { it.id to it.code }
        // A row with a null cellId gets null for both cellId and cell. A cellId that is not among
        // this warehouse's cells keeps its id but gets a null cell code.
        stock.listStock(c, warehouseId).map {
            val cellId = it.cellId
            StockResponse(
                productId = it.productId.toString(),
                cellId = cellId?.toString(),
                quantityMilli = it.quantityMilli,
                lotCode = it.lotCode,
                expiryOn = it.expiryOn,
                cell = cellId?.let { cid -> cellCodes[cid] },
            )
        }
    }

    /**
     * Lists a warehouse's cells with walk order and neighbour links. Unlike creation, this is open
     * to devices as well as users.
     */
    @GetMapping("/warehouses/{id}/cells")
    @PreAuthorize("hasAnyRole('USER', 'DEVICE')")
    fun cells(@PathVariable id: String): List<CellResponse> = scope.inTenant { c, _ ->
        stock.listCells(c, UUID.fromString(id)).map {
            // The CellResponse arguments are positional, in this order: id, code, walkOrder,
            // neighborPrev, neighborNext.
            CellResponse(it.id.toString(), it.code, it.walkOrder, it.neighborPrev, it.neighborNext)
        }
    }

    /** Веб создаёт ячейку: сервер генерирует UUID, в ответе — ячейка, найденная по коду в рамках склада. */
    @PostMapping("/warehouses/{id}/cells")
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun createCell(@PathVariable id: String, @RequestBody body: CreateCellRequest): CellResponse =
        scope.inTenant { c, principal ->
            val parsed = when (val r = CellCode.parse(body.code)) {
                is DomainResult.Err -> throw ResponseStatusException(HttpStatus.BAD_REQUEST, r.error.toString())
                is DomainResult.Ok -> r.value
            }
            // The body code has already been validated by CellCode.parse, so an invalid code gives
            // 400 before the path id is parsed. parsed.value is the string that is both stored and
            // searched for.
            val warehouseId = UUID.fromString(id)
            val cellId = UUID.randomUUID()
            warehouses.createCell(c, principal.tenantId, cellId, warehouseId, parsed.value, body.walkOrder)
            // The cell is read back by warehouse and code. If it is not found, the response is
            // built from the generated id and the request's walkOrder, and the other CellResponse
            // parameters keep their defaults.
            stock.findCell(c, warehouseId, parsed.value)
                ?.let { CellResponse(it.id.toString(), it.code, it.walkOrder, it.neighborPrev, it.neighborNext) }
                ?: CellResponse(cellId.toString(), parsed.value, body.walkOrder)
        }

    /** Список устройств тенанта — секрет сервер не отдаёт, только метаданные. */
    @GetMapping("/devices")
    @PreAuthorize("hasRole('USER')")
    fun devices(): List<DeviceResponse> = scope.inTenant { c, _ ->
        tenants.listDevices(c).map {
            // lastSeenAt is turned into a string only when it is present. No secret or hash field
            // is mapped.
            DeviceResponse(it.id.toString(), it.hardwareId, it.name, it.active, it.lastSeenAt?.toString())
        }
    }

    /**
     * Веб регистрирует терминал вручную: сервер порождает секрет, сам хеширует его
     * и выдаёт строку сопряжения. Секрет и строка возвращаются ровно один раз — сервер
     * хранит только хеш. Повторная регистрация существующего идентификатора → 409:
     * переиздать строку можно только через явную перепривязку, а не через создание дубля.
     */
    @PostMapping("/devices")
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun createDevice(@RequestBody body: CreateDeviceRequest, request: HttpServletRequest): CreateDeviceResponse =
        scope.inTenant { c, principal ->
            val hardwareId = body.hardwareId.trim()
            // The id is trimmed before both checks, so " T1 " and "T1" count as the same hardware
            // id.
            if (hardwareId.isBlank()) {
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Аппаратный идентификатор обязателен")
            }
            // The duplicate check runs before any secret is created or stored, so a 409 leaves no
            // partial device behind.
            if (identity.deviceHardwareTaken(c, hardwareId)) {
                throw ResponseStatusException(HttpStatus.CONFLICT, "Устройство с таким идентификатором уже есть")
            }

            // Секрет — либо явно заданный вручную, либо сервер генерирует сам; в обоих случаях
            // при регистрации сохраняется только его хеш.
            val secret = body.secret?.trim()?.takeIf { it.isNotBlank() } ?: OnboardingService.randomSecret()
            // A blank name falls back to the hardware id.
            val name = body.name.trim().ifBlank { hardwareId }
            // Only the encoded secret reaches registerDevice. The plain secret stays in this
            // method, used only for the pairing string and the response.
            val id = identity.registerDevice(c, principal.tenantId, hardwareId, name, passwords.encode(secret))

            // The tenant can be null, and the code below handles that.
            val tenant = tenants.currentTenant(c)
            // Адрес сервера для строки сопряжения.
            val serverUrl = PublicUrl.of(deployment.publicBaseUrl, request)
            // Если тенанта или его кода нет — вместо кода подставляется id тенанта.
            val tenantCode = tenant?.code ?: principal.tenantId.toString()
            // The pairing string carries the plain secret, together with the server URL, the
            // tenant code (or the tenant id when there is no code) and the hardware id.
            val pairing = DevicePairing(serverUrl, tenantCode, hardwareId, secret).encode()
            // active is always reported as true for a new device. tenantCode here is the raw
            // tenant code and can be null, while the code inside the pairing string never is.
            CreateDeviceResponse(
                id = id.toString(),
                hardwareId = hardwareId,
                name = name,
                active = true,
                secret = secret,
                pairing = pairing,
                tenantCode = tenant?.code,
                serverUrl = serverUrl,
            )
        }

    /** Включает или выключает устройство. */
    @PostMapping("/devices/{id}/active")
    @PreAuthorize("hasRole('USER')")
    fun setDeviceActive(@PathVariable id: String, @RequestBody body: DeviceActiveRequest): DeviceResponse =
        scope.inTenant { c, _ ->
            val deviceId = UUID.fromString(id)
            // A false result means no device was updated, and it becomes a 404 with no reason
            // text.
            if (!identity.setDeviceActive(c, deviceId, body.active)) {
                throw ResponseStatusException(HttpStatus.NOT_FOUND)
            }
            // The new state is read back from the device listing, and a device missing from it
            // also gives 404.
            tenants.listDevices(c).firstOrNull { it.id == deviceId }
                ?.let {
                    DeviceResponse(it.id.toString(), it.hardwareId, it.name, it.active, it.lastSeenAt?.toString())
                }
                ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }

    /**
     * Перепривязка: чинит только один терминал, не перевыпуская всё.
     *
     * Секрет устройства заменяется новым, и выдаётся новая строка сопряжения.
     */
    @PostMapping("/devices/{id}/pairing")
    @PreAuthorize("hasRole('USER')")
    fun repairDevice(@PathVariable id: String, request: HttpServletRequest): CreateDeviceResponse =
        scope.inTenant { c, principal ->
            val deviceId = UUID.fromString(id)
            // The device is looked up first, so an unknown id gives 404 before any secret is
            // generated or rotated. Its hardware id, name and active flag are reused below.
            val device = tenants.listDevices(c).firstOrNull { it.id == deviceId }
                ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
            // Every call makes a new secret and replaces the stored hash, so repeated calls give a
            // different secret each time.
            val secret = OnboardingService.randomSecret()
            if (!identity.rotateDeviceSecret(c, deviceId, passwords.encode(secret))) {
                throw ResponseStatusException(HttpStatus.NOT_FOUND)
            }

            val tenant = tenants.currentTenant(c)
            val serverUrl = PublicUrl.of(deployment.publicBaseUrl, request)
            // Same fallback as in createDevice: the tenant id stands in when the tenant or its
            // code is missing.
            val tenantCode = tenant?.code ?: principal.tenantId.toString()
            val pairing = DevicePairing(serverUrl, tenantCode, device.hardwareId, secret).encode()
            // Unlike createDevice, the name and active flag come from the existing record rather
            // than from the request.
            CreateDeviceResponse(
                id = device.id.toString(),
                hardwareId = device.hardwareId,
                name = device.name,
                active = device.active,
                secret = secret,
                pairing = pairing,
                tenantCode = tenant?.code,
                serverUrl = serverUrl,
            )
        }

    /**
     * QR в SVG для строки сопряжения. Строка приходит в POST-теле, а не в query-параметре:
     * она несёт секрет устройства. Возвращается с `image/svg+xml`.
     */
    @PostMapping("/devices/pairing.svg", produces = ["image/svg+xml"])
    @PreAuthorize("hasRole('USER')")
    fun pairingQr(@RequestBody body: PairingQrRequest): String {
        // DevicePairing.parse returns null for a string it cannot read, and that becomes 400. This
        // handler does not use scope.inTenant, so only the USER role check applies.
        val pairing = DevicePairing.parse(body.pairing)
            ?: throw ResponseStatusException(HttpStatus.BAD_REQUEST, "строка сопряжения не разобрана")
        // The parsed pairing is encoded again, so the QR holds the encoded form rather than the
        // raw body text.
        return PairingQr.toSvg(pairing.encode())
    }

}
