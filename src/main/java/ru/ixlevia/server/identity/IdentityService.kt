package ru.ixlevia.server.identity

import java.sql.Connection
import java.time.Instant
import java.util.UUID

/**
 * Хранилище идентичности: устройства, пользователи, tenant'ы и отзыв токенов.
 *
 * Методы принимают `Connection`; транзакцией владеет вызывающий.
 */
interface IdentityService {
    /** Учётные данные по hardwareId. null — устройство неизвестно. */
    fun findDevice(c: Connection, hardwareId: String): Credentials?

    /** Учётные данные по логину. null — логин неизвестен. */
    fun findUser(c: Connection, login: String): Credentials?

    /** Отзыв токена до момента его истечения. */
    fun revokeToken(c: Connection, tenantId: UUID, subjectId: UUID, tokenId: UUID, expiresAt: Instant)

    /**
     * Looks up by token id alone. The tenant and subject given to revokeToken are not needed here.
     */
    fun isTokenRevoked(c: Connection, tokenId: UUID): Boolean

    /**
     * Reflects the flag set by setDeviceActive.
     */
    fun isDeviceActive(c: Connection, deviceId: UUID): Boolean

    /**
     * Reflects the flag set by setUserActive.
     */
    fun isUserActive(c: Connection, userId: UUID): Boolean

    /** Активация/деактивация устройства. */
    fun setDeviceActive(c: Connection, deviceId: UUID, active: Boolean): Boolean

    // Разрешение tenant'а по ссылке; null — tenant неизвестен.
    fun resolveTenant(c: Connection, ref: String): UUID?

    /** Регистрация устройства; возвращает его идентификатор. secretHash — хеш секрета. */
    fun registerDevice(c: Connection, tenantId: UUID, hardwareId: String, name: String, secretHash: String): UUID

    /**
     * findDevice resolves one record per hardwareId, so check this before registerDevice.
     */
    fun deviceHardwareTaken(c: Connection, hardwareId: String): Boolean

    /** Список пользователей. */
    fun listUsers(c: Connection): List<UserRef>

    /**
     * findUser resolves one record per login, so check this before registerUser.
     */
    fun loginTaken(c: Connection, login: String): Boolean

    /** Создание пользователя; возвращает его идентификатор. passwordHash — хеш пароля. */
    fun registerUser(c: Connection, tenantId: UUID, login: String, passwordHash: String, role: String): UUID

    /** Активация/деактивация пользователя. */
    fun setUserActive(c: Connection, userId: UUID, active: Boolean): Boolean

    /** Смена пароля пользователя. */
    fun setPassword(c: Connection, userId: UUID, passwordHash: String): Boolean

    /** Ротация секрета устройства. */
    fun rotateDeviceSecret(c: Connection, deviceId: UUID, secretHash: String): Boolean

    /** Отметка последнего входа устройства. */
    fun markDeviceSeen(c: Connection, deviceId: UUID)
}
