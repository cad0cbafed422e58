package ru.ixlevia.server.app.security

import java.sql.Connection
import javax.sql.DataSource
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import ru.ixlevia.server.platform.TenantContext

/**
 * Tenant-контекст на границе запроса.
 *
 * Tenant берётся не из аргумента, а из аутентифицированного субъекта
 * в SecurityContext: без субъекта выполнение отказывает.
 */
@Component
class TenantScope(private val dataSource: DataSource) {

    /** Аутентифицированный субъект текущего запроса. Вне запроса — отказ. */
    fun current(): WmsPrincipal {
        // The as? cast gives null for an anonymous or other principal type, and the check below
        // then fails.
        val principal = SecurityContextHolder.getContext().authentication
            ?.principal as? WmsPrincipal
        // check throws IllegalStateException, so a missing principal becomes a server error, not a
        // 401.
        check(principal != null) { "Запрос дошёл до прикладного кода без удостоверения" }
        return principal
    }

    /** Выполнить код в tenant-е текущего субъекта. */
    fun <T> inTenant(block: (Connection, WmsPrincipal) -> T): T {
        val principal = current()
        // The tenant id always comes from the principal, never from the caller.
        return TenantContext.withTenant(dataSource, principal.tenantId) { conn ->
            block(conn, principal)
        }
    }
}
