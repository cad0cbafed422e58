/*
 * Holds a tenant id, system code and secret, all required strings.
 */
package ru.ixlevia.server.app.api

data class IntegrationLoginRequest(
    val tenantId: String,
    val systemCode: String,
    val secret: String,
)
