package ru.ixlevia.server.app.api

import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping

/**
 * Корень сервиса — административный веб-интерфейс: корневой путь и «/admin»
 * перенаправляются на его главную страницу.
 */
@Controller
class AdminPageController {

    /**
     * The redirect sends the browser to the static admin page; the root and both forms of "/admin"
     * are listed so each is matched.
     */
    @GetMapping("/", "/admin", "/admin/")
    fun home(): String = "redirect:/admin/index.html"
}
