/*
 * Authenticates each request from a Bearer token. The token is verified, then checked against
 * revocation and the subject's current active state. Only then does the filter place an
 * authentication in the SecurityContext, carrying the principal and a ROLE_ authority named after
 * the principal's type. A missing, malformed or rejected token just leaves the context empty. The
 * chain continues either way, so the authorization rules make the final access decision.
 */
package ru.ixlevia.server.app.security

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import javax.sql.DataSource
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter
import ru.ixlevia.server.identity.IdentityService
import ru.ixlevia.server.platform.TenantContext

/**
 * Читает заголовок Authorization: Bearer <token>, проверяет токен, отзыв
 * и состояние субъекта — и только тогда наполняет SecurityContext.
 * Без валидного токена контекст пуст, и Spring дальше вернёт 401.
 *
 * Состояние device/user проверяется при каждом запросе, а не только при логине.
 */
@Component
class JwtAuthenticationFilter(
    private val tokens: TokenService,
    private val identity: IdentityService,
    private val dataSource: DataSource,
) : OncePerRequestFilter() {

    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain,
    ) {
        val header = request.getHeader("Authorization")
        if (header != null && header.startsWith(BEARER)) {
            // removePrefix plus trim accepts extra spaces after the scheme. The startsWith match
            // is case-sensitive, so a header like "bearer x" is ignored.
            val principal = tokens.verify(header.removePrefix(BEARER).trim())
            if (principal != null && accepted(principal)) {
                SecurityContextHolder.getContext().authentication =
                    UsernamePasswordAuthenticationToken(
                        principal,
                        null,
                        listOf(SimpleGrantedAuthority("ROLE_${principal.type.name}")),
                    )
            }
        }
        // Reached for authenticated and anonymous requests alike.
        filterChain.doFilter(request, response)
    }

    /** Токен отозван или субъект заблокирован → запрос отвергается. */
    private fun accepted(principal: WmsPrincipal): Boolean {
        val tokenId = principal.tokenId
        // Revocation is checked only when the token carries an id. It uses its own connection
        // outside any tenant, before the tenant-scoped state lookup.
        if (tokenId != null && dataSource.connection.use { identity.isTokenRevoked(it, tokenId) }) {
            return false
        }
        return TenantContext.withTenant(dataSource, principal.tenantId) { conn ->
            when (principal.type) {
                PrincipalType.DEVICE -> identity.isDeviceActive(conn, principal.subjectId)
                PrincipalType.USER -> identity.isUserActive(conn, principal.subjectId)
                // Integration principals get no per-request state check; passing revocation is
                // enough.
                PrincipalType.INTEGRATION -> true
            }
        }
    }

    private companion object {
        const val BEARER = "Bearer "
    }
}
