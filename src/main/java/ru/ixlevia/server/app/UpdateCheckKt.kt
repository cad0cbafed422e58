@file:JvmName("UpdateCheckKt")

package ru.ixlevia.server.app

/**
 * Новее ли [кандидат], чем [установленная], — по числам версии через точку. Так релиз вроде 2.0.10
 * старше 2.0.9, а не младше, как это вышло бы при обычном сравнении строк. Приписок вроде «-rc»
 * сравнение не касается.
 */
fun новееЧем(кандидат: String, установленная: String): Boolean {
    fun части(v: String) = v.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val а = части(кандидат)
    val б = части(установленная)
    for (i in 0 until maxOf(а.size, б.size)) {
        val x = а.getOrElse(i) { 0 }
        val y = б.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}
