/*
 * Names the custodian id that a transfer should go to.
 */
package ru.ixlevia.server.app.api

data class TransferBody(val toCustodianId: String)
