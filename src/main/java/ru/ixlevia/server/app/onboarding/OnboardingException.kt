package ru.ixlevia.server.app.onboarding

/** Ошибка входных данных мастера подключения. */
class OnboardingException(message: String) : IllegalArgumentException(message)
