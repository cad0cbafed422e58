/*
 * Holds a code and name; kind defaults to "ONE_C" when omitted.
 */
package ru.ixlevia.server.app.api

data class IncomingRequest(val code: String, val name: String, val kind: String = "ONE_C")
