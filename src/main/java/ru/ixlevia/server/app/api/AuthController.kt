package ru.ixlevia.server.app.api

import jakarta.servlet.http.HttpServletRequest
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.sql.DataSource
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import ru.ixlevia.server.app.security.LoginThrottle
import ru.ixlevia.server.app.security.PrincipalType
import ru.ixlevia.server.app.security.TokenService
import ru.ixlevia.server.app.security.WmsPrincipal
import ru.ixlevia.server.identity.IdentityService
import ru.ixlevia.server.integration.IntegrationService
import ru.ixlevia.server.platform.TenantContext

/**
 * Выдача входа: устройство, пользователь и внешняя система. Защита от перебора — учёт
 * неудачных попыток по учётке и по адресу, с перерывом.
 */
@RestController
@RequestMapping("/v1/auth")
class AuthController(
    private val dataSource: DataSource,
    private val identity: IdentityService,
    private val integrations: IntegrationService,
    private val tokens: TokenService,
    private val passwords: PasswordEncoder,
    /** Счётчик неудач по учётной записи. */
    private val byAccount: LoginThrottle = LoginThrottle(),
    /** Счётчик неудач по адресу. */
    private val byAddress: LoginThrottle =
        LoginThrottle(maxFailures = 50, window = Duration.ofSeconds(2), cooldown = Duration.ofMinutes(1)),
) {

    /** Ключ учётной записи с указанием арендатора, «кто» во входе. */
    private fun account(who: String) = "кто:$who"

    /**
     * Адрес клиента: адрес сокета; за прокси его подставляет сам контейнер.
     */
    private fun remoteAddress(request: HttpServletRequest): String =
        request.remoteAddr ?: ""

    /** 429 с Retry-After: сколько секунд ждать, не меньше одной. */
    private fun tooManyAttempts(wait: Duration): ResponseEntity<TokenResponse> =
        ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
            .header("Retry-After", wait.toSeconds().coerceAtLeast(1).toString())
            .build()

    /**
     * Перерыв по любому из счётчиков: по учётной записи (как "кто:") или по адресу.
     * Считается максимум из двух. Попытка во время перерыва учитывается в обоих
     * счётчиках как неудачная.
     */
    private fun blocked(who: String, request: HttpServletRequest): Duration? {
        // Both counters are checked before any database lookup, and the longer wait wins. For
        // example, 30 s by account and 60 s by address give Retry-After 60.
        val longest = listOfNotNull(
            byAccount.retryAfter(account(who)),
            byAddress.retryAfter(remoteAddress(request)),
        ).maxOrNull()
        if (longest != null) {
            // Attempts made while blocked are also recorded as failures in both counters.
            byAccount.failed(account(who))
            byAddress.failed(remoteAddress(request))
        }
        return longest
    }

    /** Неуспешный вход: учесть в обоих счётчиках и отдать 401. */
    private fun refuse(who: String, request: HttpServletRequest): ResponseEntity<TokenResponse> {
        byAccount.failed(account(who))
        byAddress.failed(remoteAddress(request))
        return unauthorized()
    }

    /** Успешный вход: забыть неудачи обоих счётчиков. */
    private fun accept(who: String, request: HttpServletRequest) {
        byAccount.succeeded(account(who))
        byAddress.succeeded(remoteAddress(request))
    }

    /**
     * Вход устройства (POST /v1/auth/device): находит арендатора, берёт учётную
     * запись устройства только в нём, сверяет секрет и отдаёт токен.
     */
    @PostMapping("/device")
    fun device(
        @RequestBody request: DeviceLoginRequest,
        http: HttpServletRequest,
    ): ResponseEntity<TokenResponse> {
        // The tenant part is trimmed and lowercased, so 'Demo ' and 'demo' share one counter. The
        // hardware id keeps its case.
        val who = "${request.tenantId.trim().lowercase()}/${request.hardwareId}"
        blocked(who, http)?.let { return tooManyAttempts(it) }
        // Every failure path goes through refuse. An unknown tenant, an unknown device and a wrong
        // secret all give the same 401 and all count.
        val tenantId = resolveOrg(request.tenantId) ?: return refuse(who, http) // арендатора нет: единый 401
        val device = TenantContext.withTenant(dataSource, tenantId) { c ->
            identity.findDevice(c, request.hardwareId)
        } ?: return refuse(who, http)
        val hash = device.secretHash ?: return refuse(who, http)   // для устройства вход только по секрету
        // Неверный секрет, отсутствие учётки и непонятный арендатор неотличимы (единый 401).
        if (!passwords.matches(request.secret, hash)) return refuse(who, http)

        val deviceId = device.subjectId
        // Counters are cleared only after the secret matched, before the last-seen mark and the
        // token.
        accept(who, http)

        // A separate tenant-scoped call, made only for devices and only after a successful check.
        TenantContext.withTenant(dataSource, tenantId) { c ->
            identity.markDeviceSeen(c, deviceId)
        }

        val principal = WmsPrincipal(
            tenantId = tenantId,
            subjectId = deviceId,
            subjectType = PrincipalType.DEVICE,
        )
        return ResponseEntity.ok(TokenResponse(tokens.issue(principal)))
    }

    /**
     * Вход пользователя (POST /v1/auth/user): находит арендатора, берёт учётную
     * запись только в нём, сверяет пароль и отдаёт токен. Неверный пароль и
     * непонятный арендатор неотличимы (единый 401).
     */
    @PostMapping("/user")
    fun user(
        @RequestBody request: UserLoginRequest,
        http: HttpServletRequest,
    ): ResponseEntity<TokenResponse> {
        val who = "${request.tenantId.trim().lowercase()}/${request.login}"
        blocked(who, http)?.let { return tooManyAttempts(it) }
        // Same order as the device login: throttle, tenant, account, hash, password, then reset
        // the counters.
        val tenantId = resolveOrg(request.tenantId) ?: return refuse(who, http)
        val user = TenantContext.withTenant(dataSource, tenantId) { c ->
            identity.findUser(c, request.login)
        } ?: return refuse(who, http)
        val hash = user.secretHash ?: return refuse(who, http)
        if (!passwords.matches(request.password, hash)) return refuse(who, http)

        val userId = user.subjectId
        accept(who, http)

        val principal = WmsPrincipal(
            tenantId = tenantId,
            subjectId = userId,
            subjectType = PrincipalType.USER,
        )
        return ResponseEntity.ok(TokenResponse(tokens.issue(principal)))
    }

    /**
     * Вход внешней системы интеграции (POST /v1/auth/integration): находит её по
     * арендатору и коду, сверяет секрет и отдаёт токен [PrincipalType.INTEGRATION].
     * Несуществующий код и неверный секрет неотличимы (единый 401).
     */
    @PostMapping("/integration")
    fun integration(
        @RequestBody request: IntegrationLoginRequest,
        http: HttpServletRequest,
    ): ResponseEntity<TokenResponse> {
        // systemCode is part of the throttle key, so each system in a tenant is limited
        // separately.
        val who = "${request.tenantId.trim().lowercase()}/${request.systemCode}"
        blocked(who, http)?.let { return tooManyAttempts(it) }
        // Арендатор резолвится как у прочих входов.
        val tenantId = resolveOrg(request.tenantId) ?: return refuse(who, http)
        // Ищем систему внутри арендатора.
        val system = TenantContext.withTenant(dataSource, tenantId) { c ->
            integrations.findSystem(c, request.systemCode)
        } ?: return refuse(who, http)
        if (!passwords.matches(request.secret, system.secretHash)) return refuse(who, http)

        accept(who, http)

        val principal = WmsPrincipal(
            tenantId = tenantId,
            subjectId = system.id,
            subjectType = PrincipalType.INTEGRATION,
        )
        return ResponseEntity.ok(TokenResponse(tokens.issue(principal)))
    }

    /**
     * Выход (POST /v1/auth/logout): отзывает текущий токен из заголовка Authorization
     * до его истечения. Без заголовка или с неверным токеном — 401; токен без
     * идентификатора отзыву не подлежит.
     */
    @PostMapping("/logout")
    fun logout(request: HttpServletRequest): ResponseEntity<Void> {
        // Only the exact prefix 'Bearer ' with that case and its space is accepted. Any other
        // header gives 401.
        val token = request.getHeader("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }
            ?.removePrefix("Bearer ")
            ?.trim()
            ?: return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build()

        val principal = tokens.verify(token) ?: return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build()
        // A verified token without an id still gets 204, and no revocation row is written.
        val tokenId = principal.tokenId ?: return ResponseEntity.noContent().build()
        // Срок неизвестен — держим запись отзыва двенадцать часов.
        val expires = tokens.expiry(token) ?: Instant.now().plusSeconds(43200)

        // Written in the tenant taken from the verified token, not from request input.
        TenantContext.withTenant(dataSource, principal.tenantId) { c ->
            identity.revokeToken(c, principal.tenantId, principal.subjectId, tokenId, expires)
        }

        return ResponseEntity.noContent().build()
    }

    /** 401 без пояснений: ошибка общая и для арендатора, и для учётных данных. */
    private fun unauthorized(): ResponseEntity<TokenResponse> =
        ResponseEntity.status(HttpStatus.UNAUTHORIZED).build()

    /** Арендатор по ссылке из запроса (без пробелов по краям), вне контекста арендатора. */
    private fun resolveOrg(ref: String): UUID? =
        dataSource.connection.use { identity.resolveTenant(it, ref.trim()) }
}
