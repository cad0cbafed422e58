package ru.ixlevia.server.app.api

import jakarta.servlet.http.HttpServletRequest
import java.net.URI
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
import ru.ixlevia.protocol.ConnectorPairing
import ru.ixlevia.server.app.DeploymentProperties
import ru.ixlevia.server.app.onboarding.OnboardingService
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.identity.TenantProvisioning
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.integration.OutboundEndpoints
import ru.ixlevia.server.integration.SecretBox

/**
 * Раздел «Подключения»: входящие и исходящие подключения организации в одном списке.
 *
 * - исходящее: оператор фиксирует вид, адрес и секрет ([OutboundEndpoints]);
 * - входящее: сервер регистрирует подключение, выдаёт логин/пароль и готовый
 *   пакет подключения для коннектора ([ConnectorPairing]) через
 *   [IntegrationService.registerSystem].
 */
@RestController
@RequestMapping("/v1/connections")
class ConnectionController(
    private val scope: TenantScope,
    private val integrations: IntegrationService,
    private val endpoints: OutboundEndpoints,
    private val box: SecretBox,
    private val passwords: PasswordEncoder,
    private val tenants: TenantProvisioning,
    private val deployment: DeploymentProperties,
) {
    /** Все подключения организации: сначала входящие, затем исходящие. */
    @GetMapping
    @PreAuthorize("hasRole('USER')")
    fun list(): List<ConnectionResponse> = scope.inTenant { c, _ ->
        // Входящие — все системы-источники, с признаком active.
        val входящие = integrations.listAllSystems(c).map { s ->
            ConnectionResponse(
                direction = "incoming", code = s.code, kind = s.kind,
                name = s.name, host = null, hasSecret = true, active = s.active,
            )
        }
        // Исходящие — записи [OutboundEndpoints].
        val исходящие = endpoints.list(c).map { e ->
            ConnectionResponse(
                direction = "outgoing", code = e.code, kind = e.kind, name = e.name,
                host = хост(e.baseUrl), hasSecret = e.hasSecret, active = e.active,
            )
        }
        // Concatenating in this order keeps incoming connections ahead of outgoing ones, as the
        // list doc states.
        входящие + исходящие
    }

    /**
     * Добавить ВХОДЯЩЕЕ подключение. Пароль генерируется сервером и сохраняется
     * только в виде [PasswordEncoder.encode]; в ответе пароль в открытом виде —
     * вместе с готовым пакетом подключения.
     */
    @PostMapping("/incoming")
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun addIncoming(
        @RequestBody request: IncomingRequest,
        servlet: HttpServletRequest,
    ): IncomingCreated = scope.inTenant { c, principal ->
        val код = request.code.trim()
        // The code is trimmed before the blank and duplicate checks, so " A " and "A" collide.
        if (код.isBlank()) throw ResponseStatusException(HttpStatus.BAD_REQUEST, "код подключения обязателен")
        // Коллизию кода проверяем до генерации пароля, по всем источникам
        // ([IntegrationService.listAllSystems]), включая выключенные.
        if (integrations.listAllSystems(c).any { it.code == код }) {
            // Disabled systems count too, so a code stays taken while any old connection holds it.
            // The message points the operator to switching that one back on.
            throw ResponseStatusException(
                HttpStatus.CONFLICT,
                "подключение с таким кодом уже есть; выключенное можно включить обратно",
            )
        }
        // The plain secret exists only in this request. It is stored as passwords.encode(секрет)
        // and returned once, both as is and inside the pairing package.
        val секрет = OnboardingService.randomSecret()
        // A blank kind defaults to "ONE_C"; a blank name defaults to the code.
        val kind = request.kind.trim().ifBlank { "ONE_C" }
        val name = request.name.trim().ifBlank { код }
        integrations.registerSystem(c, principal.tenantId, код, kind, name, passwords.encode(секрет))

        // currentTenant may return null; the pairing then carries the tenant UUID as the
        // organisation code.
        val org = tenants.currentTenant(c)
        // The base URL placed in the pairing comes from PublicUrl.of, which is given both the
        // configured publicBaseUrl and this request.
        val publicUrl = PublicUrl.of(deployment.publicBaseUrl, servlet)
        val orgCode = org?.code ?: principal.tenantId.toString()
        IncomingCreated(
            code = код,
            secret = секрет,
            pairing = ConnectorPairing(publicUrl, orgCode, код, секрет).encode(),
        )
    }

    /** Выключить входящее подключение (см. [IntegrationService.setActive]). */
    @PostMapping("/incoming/{code}/off")
    @PreAuthorize("hasRole('USER')")
    fun turnOff(@PathVariable code: String): Map<String, String> = переключить(code, false)

    /** Включить выключенное входящее подключение обратно. */
    @PostMapping("/incoming/{code}/on")
    @PreAuthorize("hasRole('USER')")
    fun turnOn(@PathVariable code: String): Map<String, String> = переключить(code, true)

    /**
     * Shared by the on and off endpoints. A false result from setActive means the code is unknown
     * and becomes 404. The returned state echoes the request and is not read back.
     */
    private fun переключить(code: String, включить: Boolean): Map<String, String> =
        scope.inTenant { c, _ ->
            if (!integrations.setActive(c, code, включить))
                throw ResponseStatusException(HttpStatus.NOT_FOUND, "подключение не найдено")
            mapOf("code" to code, "state" to if (включить) "on" else "off")
        }

    /**
     * Сохранить исходящее подключение: вид, адрес и секрет. Повтор того же кода
     * передаётся в [OutboundEndpoints.save] как обновление записи. Секрет
     * необязателен: не прислали или прислали пустым — в сохранение уходит null,
     * а признак hasSecret в ответе учитывает прежнюю запись. Секрет шифруется
     * [SecretBox.seal]; все проверки выполняются до шифрования и записи.
     */
    @PutMapping("/outgoing/{code}")
    @PreAuthorize("hasRole('USER')")
    fun saveOutgoing(
        @PathVariable code: String,
        @RequestBody request: OutgoingRequest,
    ): ConnectionResponse = scope.inTenant { c, principal ->
        val вид = request.kind.trim()
        // The kind is trimmed; a blank one is rejected before any lookup or write.
        if (вид.isBlank()) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "вид подключения обязателен")
        }
        // The previous record, if any, supplies the default address and the earlier hasSecret
        // flag.
        val прежнее = endpoints.find(c, code)
        // Отсутствующий адрес в запросе — берётся прежний (или пустой);
        // непустой адрес обязан разбираться [хост].
        val адрес = request.baseUrl?.trim() ?: прежнее?.baseUrl ?: ""
        // An empty address skips both address checks and is saved as an empty string.
        if (адрес.isNotEmpty() && хост(адрес) == null) {
            throw ResponseStatusException(
                HttpStatus.BAD_REQUEST, "адрес неразборчив: нужен вид https://узел:порт/путь",
            )
        }
        // Логин и пароль в адресе запрещены: адрес хранится незашифрованным,
        // секрет вводится только отдельным полем.
        if (адрес.isNotEmpty() && URI(адрес).userInfo != null) {
            throw ResponseStatusException(
                HttpStatus.BAD_REQUEST,
                "уберите логин и пароль из адреса: адрес хранится незашифрованным, " +
                    "секрет вводите отдельным полем",
            )
        }
        // Пустой секрет не шифруется; сам секрет в [ConnectionResponse] не возвращается.
        val запечатанный = request.secret
            ?.takeIf { it.isNotBlank() }
            ?.let { box.seal(it) }
        // A blank name falls back to the path code.
        val name = request.name.trim().ifBlank { code }
        // The tenant id always comes from the principal, never from the request.
        endpoints.save(c, principal.tenantId, code, вид, name, адрес, запечатанный)
        // If the secret is omitted, hasSecret still reports true when the earlier record had one,
        // because the flag looks at the previous record.
        val hasSecret = запечатанный != null || (прежнее?.hasSecret == true)
        ConnectionResponse("outgoing", code, вид, name, хост(адрес), hasSecret)
    }
}
