/*
 * Holds a code, name, type and spec, where spec defaults to "{}".
 */
package ru.ixlevia.server.app.api

data class TemplateBody(val code: String, val name: String, val type: String, val spec: String = "{}")
