package ru.ixlevia.server.app.security

import java.util.UUID

/**
 * Аутентифицированный субъект запроса: арендатор, субъект и его тип, а также
 * идентификатор токена, по которому токен отзывается при выходе.
 */
class WmsPrincipal(
    val tenantId: UUID,
    val subjectId: UUID,
    subjectType: PrincipalType,
    val tokenId: UUID? = null,
) {
    /**
     * It is passed in as `subjectType` but read as `type`; [TokenService] uses both names.
     */
    val type: PrincipalType = subjectType
}
