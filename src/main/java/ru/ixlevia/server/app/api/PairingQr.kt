package ru.ixlevia.server.app.api

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * QR пейринга в виде SVG. Кодирование — ядро ZXing с уровнем коррекции M; здесь только
 * оболочка: модульная матрица → набор SVG-rect.
 */
object PairingQr {

    /** Тихая зона вокруг кода, в модулях. */
    private const val MARGIN_MODULES = 2

    /**
     * SVG строкой, без внешних стилей.
     *
     * Строится через [Encoder] напрямую: берётся матрица модулей до растрирования,
     * каждый модуль рисуется в единицах viewBox.
     */
    fun toSvg(payload: String, sizePx: Int = 320): String {
        // The character set is UTF-8, so non-ASCII payloads are encoded as UTF-8 bytes. The
        // correction level repeats the explicit argument below.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        val matrix = Encoder.encode(payload, ErrorCorrectionLevel.M, hints).matrix
        // The viewBox is counted in modules. A 25-module matrix plus 2 × 2 margin gives a 29 × 29
        // box, and sizePx only scales it.
        val side = matrix.width + 2 * MARGIN_MODULES

        // Соседние тёмные модули в строке → один rect шириной N, а не N отдельных.
        val path = StringBuilder()
        for (y in 0 until matrix.height) {
            var x = 0
            while (x < matrix.width) {
                // Each run of dark modules becomes one rect. A row 0111010 yields a rect at x = 1
                // width 3 and one at x = 5 width 1, both shifted by the margin.
                if (matrix.get(x, y).toInt() == 1) {
                    val start = x
                    while (x < matrix.width && matrix.get(x, y).toInt() == 1) x++
                    val run = x - start
                    path.append("<rect x=\"${start + MARGIN_MODULES}\" y=\"${y + MARGIN_MODULES}\" ")
                    path.append("width=\"$run\" height=\"1\"/>")
                } else {
                    // The inner loop already advances past dark modules, so a single step here
                    // covers only light ones.
                    x++
                }
            }
        }

        // The white background rect also paints the quiet zone. crispEdges keeps adjacent rects
        // from showing anti-aliased seams.
        return """
            <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $side $side"
                 width="$sizePx" height="$sizePx" shape-rendering="crispEdges">
              <rect width="100%" height="100%" fill="#ffffff"/>
              <g fill="#000000">$path</g>
            </svg>
        """.trimIndent()
    }
}
