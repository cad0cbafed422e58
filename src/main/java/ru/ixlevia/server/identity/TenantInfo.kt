package ru.ixlevia.server.identity

import java.util.UUID

/** Тенант: id, имя и код (null, пока код не назначен). */
data class TenantInfo(val id: UUID, val name: String, val code: String?)
