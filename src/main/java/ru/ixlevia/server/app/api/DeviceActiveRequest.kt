/*
 * Holds a single active flag, the only field this request carries.
 */
package ru.ixlevia.server.app.api

data class DeviceActiveRequest(val active: Boolean)
