/*
 * Response data for an organization; the newer-version and update-hint fields default to null.
 */
package ru.ixlevia.server.app.api

data class OrganizationResponse(
    val id: String,
    val name: String,
    val code: String?,
    val version: String,
    val newerVersion: String? = null,
    val newerSummary: String? = null,
    val updateHint: String? = null,
)
