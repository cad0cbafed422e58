/*
 * Serves the `/v1/users` endpoints for users of the caller's tenant: listing, creating, switching
 * active state and resetting passwords. Each handler runs inside `scope.inTenant`, which hands it
 * a context `c` and the principal. Each `IdentityService` call receives that `c`, and `create`
 * also takes the tenant id from the principal. Passwords reach storage only through
 * `passwords.encode`, while the raw value comes back once in the response.
 */
package ru.ixlevia.server.app.api

import org.springframework.http.HttpStatus
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.server.ResponseStatusException
import ru.ixlevia.server.app.onboarding.OnboardingService
import ru.ixlevia.server.app.security.TenantScope
import ru.ixlevia.server.identity.IdentityService
import java.util.UUID

@RestController
@RequestMapping("/v1/users")
class UserController(
    private val scope: TenantScope,
    private val identity: IdentityService,
    private val passwords: PasswordEncoder,
) {
    @GetMapping
    @PreAuthorize("hasRole('USER')")
    fun list(): List<UserResponse> = scope.inTenant { c, _ ->
        identity.listUsers(c).map {
            UserResponse(id = it.id.toString(), login = it.login, role = it.role, active = it.active)
        }
    }

    @PostMapping
    @PreAuthorize("hasRole('USER')")
    @ResponseStatus(HttpStatus.CREATED)
    fun create(@RequestBody body: CreateUserRequest): CreateUserResponse = scope.inTenant { c, principal ->
        val login = body.login.trim()
        // The check runs after trimming, so a login of only spaces becomes empty here and is
        // rejected with 400.
        if (login.isBlank()) throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Логин обязателен")
        // The duplicate login is checked before registration, and a taken login gives 409 instead
        // of a second user.
        if (identity.loginTaken(c, login)) {
            throw ResponseStatusException(HttpStatus.CONFLICT, "Такой логин уже есть")
        }
        // The role is fixed, so nothing in the request body can choose it.
        val role = "MANAGER"
        // A null, empty or whitespace-only password falls back to a generated secret. Example: "
        // " trims to "" and fails `isNotBlank`.
        val rawPassword = body.password?.trim()?.takeIf { it.isNotBlank() }
            ?: OnboardingService.randomSecret()
        // Only the encoded hash is stored, but the raw password is returned in the response. That
        // is how the caller learns a generated secret.
        val id = identity.registerUser(c, principal.tenantId, login, passwords.encode(rawPassword), role)
        CreateUserResponse(
            id = id.toString(),
            login = login,
            role = role,
            active = true,
            password = rawPassword,
        )
    }

    @PostMapping("/{id}/active")
    @PreAuthorize("hasRole('USER')")
    fun setActive(@PathVariable id: String, @RequestBody body: UserActiveRequest): UserResponse =
        scope.inTenant { c, principal ->
            val userId = UUID.fromString(id)
            // This refuses only switching off the caller's own account; re-enabling it passes.
            if (userId == principal.subjectId && !body.active) {
                throw ResponseStatusException(HttpStatus.BAD_REQUEST, "Нельзя выключить свою учётку")
            }
            // A false result from `setUserActive` becomes 404.
            if (!identity.setUserActive(c, userId, body.active)) {
                throw ResponseStatusException(HttpStatus.NOT_FOUND)
            }
            // The response is built by reading the tenant's user list again. If the user is absent
            // there, the result is also 404.
            identity.listUsers(c).firstOrNull { it.id == userId }?.let {
                UserResponse(id = it.id.toString(), login = it.login, role = it.role, active = it.active)
            } ?: throw ResponseStatusException(HttpStatus.NOT_FOUND)
        }

    @PostMapping("/{id}/password")
    @PreAuthorize("hasRole('USER')")
    fun resetPassword(
        @PathVariable id: String,
        @RequestBody(required = false) body: ResetPasswordRequest?,
    ): ResetPasswordResponse = scope.inTenant { c, _ ->
        val userId = UUID.fromString(id)
        // The body is optional: a missing body, a null password or a blank password all lead to a
        // generated secret.
        val rawPassword = body?.password?.trim()?.takeIf { it.isNotBlank() }
            ?: OnboardingService.randomSecret()
        val updated = identity.setPassword(c, userId, passwords.encode(rawPassword))
        if (!updated) throw ResponseStatusException(HttpStatus.NOT_FOUND)
        ResetPasswordResponse(id = userId.toString(), password = rawPassword)
    }
}
