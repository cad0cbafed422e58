package ru.ixlevia.server.app

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder

/**
 * BCrypt stores the salt inside each hash, so passwords are checked with matches(), not by
 * re-encoding and comparing.
 */
@Configuration
class PasswordConfiguration {

    /** Хэш паролей: BCrypt со случайной солью и стоимостью по умолчанию. */
    @Bean
    fun passwordEncoder(): PasswordEncoder = BCryptPasswordEncoder()
}
