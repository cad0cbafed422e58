/*
 * Builds the one HTTP security chain: stateless with no CSRF, and the JWT filter placed before the
 * username/password filter so the context is filled before authorization runs. A fixed set of
 * paths is open to anyone. Every other request needs an authentication, and a missing one yields a
 * bare 401.
 */
package ru.ixlevia.server.app.security

import jakarta.servlet.DispatcherType
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter

@Configuration
@EnableWebSecurity
@EnableConfigurationProperties(SecurityProperties::class)
class SecurityConfiguration {

    @Bean
    fun filterChain(http: HttpSecurity, jwtFilter: JwtAuthenticationFilter): SecurityFilterChain =
        http
            // Сервис — stateless REST: сессий и CSRF нет.
            .csrf { it.disable() }
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
            .authorizeHttpRequests {
                it.requestMatchers("/v1/auth/**").permitAll()
                // Разрешаем именно ERROR-диспатч и ничего больше.
                it.dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                // Only the exact path is open. For example, /v1/meta/x or /actuator/info fall
                // through to the catch-all.
                it.requestMatchers("/v1/meta").permitAll()
                // Служебные операции открыты без JWT.
                it.requestMatchers("/v1/ops/**").permitAll()
                it.requestMatchers("/actuator/health").permitAll()
                // Веб-оболочка (/ и /admin) открыта без JWT.
                it.requestMatchers("/", "/admin", "/admin/", "/admin/**").permitAll()
                // Matchers are checked in order, so this catch-all must stay last. A path not
                // listed above, such as /v1/orders, is allowed only if the token filter has set an
                // authentication.
                it.anyRequest().authenticated()
            }
            .exceptionHandling {
                // Без аутентификации — 401, а не редирект на форму логина.
                it.authenticationEntryPoint(HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED))
            }
            .addFilterBefore(jwtFilter, UsernamePasswordAuthenticationFilter::class.java)
            .build()
}
