package ru.ixlevia.server.identity

import java.sql.Connection
import java.util.UUID

/**
 * tenantCode and currentTenant take the tenant from app.tenant_id on c. The other admin methods
 * name the tenant explicitly or scan all tenants. createDevice and createUser ignore duplicates
 * silently, so a caller cannot tell a new row from an existing one.
 */
interface TenantProvisioning {
    /** Создать тенанта и, если code непустой, присвоить ему код (assignCode). */
    fun createTenant(admin: Connection, tenantId: UUID, name: String, code: String? = null)

    /** Присвоить тенанту код (trim + нижний регистр). */
    fun assignCode(admin: Connection, tenantId: UUID, code: String)

    /** Код ТЕКУЩЕГО тенанта или null. */
    fun tenantCode(c: Connection): String?

    /** ТЕКУЩИЙ тенант целиком (id+name+code) из контекста сессии (app.tenant_id).
     *  null — контекста нет. */
    fun currentTenant(c: Connection): TenantInfo?

    /** Есть ли вообще хоть один тенант в БД. Admin-сессия. */
    fun hasAnyTenant(admin: Connection): Boolean

    /** Единственный тенант, если он один; иначе null. Admin-сессия. */
    fun singleTenant(admin: Connection): UUID?

    /** Создать устройство в тенанте. @param secretHash уже хеш. ON CONFLICT(tenant_id, hardware_id) DO NOTHING. */
    fun createDevice(admin: Connection, tenantId: UUID, deviceId: UUID, hardwareId: String, name: String, secretHash: String)

    /** Создать пользователя тенанта. ON CONFLICT DO NOTHING. */
    fun createUser(admin: Connection, tenantId: UUID, userId: UUID, login: String, passwordHash: String, role: String)

    /** Существует ли тенант с таким id. Admin-сессия. */
    fun tenantExists(admin: Connection, tenantId: UUID): Boolean

    /** Устройства тенанта, по имени. */
    fun listDevices(c: Connection): List<DeviceRef>
}
