package ru.ixlevia.server.app.security

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.MACSigner
import com.nimbusds.jose.crypto.MACVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.UUID
import org.springframework.stereotype.Component

/**
 * Токены входа: JWT с подписью HS256 ключом `wms.security.jwt-secret`. В каждом токене —
 * арендатор, субъект, его тип и собственный идентификатор (jti) для отзыва; срок жизни —
 * `wms.security.token-lifetime-minutes`.
 */
@Component
class TokenService(private val properties: SecurityProperties) {

    /**
     * Nimbus rejects HMAC secrets shorter than 256 bits, so a short `jwt-secret` fails at
     * construction; the key is the string's UTF-8 bytes.
     */
    private val signer = MACSigner(properties.jwtSecret.toByteArray())
    private val verifier = MACVerifier(properties.jwtSecret.toByteArray())

    /** Выпустить токен для [principal]. */
    fun issue(principal: WmsPrincipal): String {
        val now = Instant.now()
        val claims = JWTClaimsSet.Builder()
            .subject(principal.subjectId.toString())
            .claim(TENANT, principal.tenantId.toString())
            .claim(TYPE, principal.type.name)
            .jwtID(UUID.randomUUID().toString())
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plus(Duration.ofMinutes(properties.tokenLifetimeMinutes))))
            .build()
        return SignedJWT(JWSHeader(JWSAlgorithm.HS256), claims).apply { sign(signer) }.serialize()
    }

    /** Субъект токена; null — подпись не сходится, срок истёк или токен не разобран. */
    fun verify(token: String): WmsPrincipal? = runCatching {
        val jwt = SignedJWT.parse(token)
        if (!jwt.verify(verifier)) return null
        val claims = jwt.jwtClaimsSet
        // A token without an expiry claim is rejected too.
        if (claims.expirationTime?.toInstant()?.isAfter(Instant.now()) != true) return null
        WmsPrincipal(
            tenantId = UUID.fromString(claims.getStringClaim(TENANT)),
            subjectId = UUID.fromString(claims.subject),
            subjectType = PrincipalType.valueOf(claims.getStringClaim(TYPE)),
            tokenId = claims.jwtid?.let(UUID::fromString),
        )
    }.getOrNull()

    /** Момент истечения токена; null — токен не разобран. */
    fun expiry(token: String): Instant? =
        runCatching { SignedJWT.parse(token).jwtClaimsSet.expirationTime?.toInstant() }.getOrNull()

    private companion object {
        const val TENANT = "tid"
        const val TYPE = "typ"
    }
}
