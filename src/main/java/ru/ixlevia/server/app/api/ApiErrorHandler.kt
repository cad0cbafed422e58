package ru.ixlevia.server.app.api

import jakarta.servlet.http.HttpServletRequest
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.converter.HttpMessageNotReadableException
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.AuthenticationException
import org.springframework.web.ErrorResponse
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.server.ResponseStatusException
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler
import java.time.Instant

/**
 * Глобальная обработка ошибок REST-слоя: исключения превращаются в JSON-ответ
 * `{timestamp, status, message, path}`.
 *
 * Три уровня:
 * - [ResponseStatusException] — «ожидаемые» отказы из контроллеров (404, 409…):
 *   статус и текст берутся из самого исключения.
 * - [IllegalArgumentException] — некорректные данные: клиенту уходит нейтральный
 *   текст, а сообщение исключения — в журнал.
 * - любое остальное — 500 с общим сообщением; стек — в журнал сервера.
 *
 * Ошибки безопасности ([AccessDeniedException], [AuthenticationException]) и
 * стандартные ошибки Spring MVC здесь не обрабатываются, а пробрасываются дальше.
 */
@RestControllerAdvice
class ApiErrorHandler : ResponseEntityExceptionHandler() {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * A missing reason falls back to a generic text, so "message" is never null.
     */
    @ExceptionHandler(ResponseStatusException::class)
    fun ours(e: ResponseStatusException, request: HttpServletRequest): ResponseEntity<Map<String, Any?>> =
        ResponseEntity.status(e.statusCode)
            .body(body(e.statusCode.value(), e.reason ?: "Запрос не выполнен.", request))

    @ExceptionHandler(IllegalArgumentException::class)
    fun badArgument(
        e: IllegalArgumentException,
        request: HttpServletRequest,
    ): ResponseEntity<Map<String, Any?>> {
        // The exception text goes only to the log at debug level; the client always gets the fixed
        // text below.
        log.debug("Неверные данные запроса на {} {}: {}", request.method, request.requestURI, e.message)
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(body(HttpStatus.BAD_REQUEST.value(), "Неверные данные запроса.", request))
    }

    /**
     * Catches everything else. ResponseStatusException is also an ErrorResponse, but its own
     * handler is more specific, so it is handled above and never reaches this rethrow.
     */
    @ExceptionHandler(Exception::class)
    fun unexpected(e: Exception, request: HttpServletRequest): ResponseEntity<Map<String, Any?>> {
        // Ошибки безопасности и стандартные ошибки Spring MVC не перехватываем —
        // пробрасываем дальше, чтобы ответ не превратился в 500.
        if (e is AccessDeniedException || e is AuthenticationException ||
            e is ErrorResponse || e is HttpMessageNotReadableException
        ) throw e
        // The exception is passed after the placeholders, so SLF4J logs its stack trace.
        log.error("Необработанный отказ на {} {}", request.method, request.requestURI, e)
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .body(
                body(
                    HttpStatus.INTERNAL_SERVER_ERROR.value(),
                    "Внутренняя ошибка сервера. Подробности — в журнале склада.",
                    request,
                ),
            )
    }

    /**
     * The timestamp is ISO-8601 UTC from Instant.toString(); "path" is the request URI without the
     * query string.
     */
    private fun body(status: Int, message: String, request: HttpServletRequest): Map<String, Any?> =
        mapOf(
            "timestamp" to Instant.now().toString(),
            "status" to status,
            "message" to message,
            "path" to request.requestURI,
        )
}
