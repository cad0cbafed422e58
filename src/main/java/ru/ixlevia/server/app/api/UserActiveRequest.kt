/*
 * Carries a single flag saying whether the user is active.
 */
package ru.ixlevia.server.app.api

data class UserActiveRequest(val active: Boolean)
