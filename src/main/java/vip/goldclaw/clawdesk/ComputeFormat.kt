/*
 * Turns a signed token count into a short label, in 亿 from 10^8 up and in 万 below that.
 */
package vip.goldclaw.clawdesk

import java.util.Locale

/** Compact token count formatting. */
object ComputeFormat {
    /** Formats a token count in 万 (10^4) or 亿 (10^8) units. */
    fun wan(tokens: Int): String {
        val sign = if (tokens < 0) "-" else ""
        val a = Math.abs(tokens.toDouble())
        if (a >= 1e8) {
            val yi = a / 1e8
            return sign + (if (yi >= 100) "${Math.round(yi)}" else trimmed(yi, 2)) + "亿"
        }
        val w = a / 1e4
        if (w == 0.0) return "0万"
        if (w < 1) {
            var s = trimmed(w, 2)
            // A small positive count such as 30 gives 0.003, which formats to "0", so it shows as
            // "<0.01万" instead.
            if (s == "0" && tokens > 0) s = "<0.01"
            return sign + s + "万"
        }
        // For example, 123456 tokens gives 12.3456, shown as "12.3万".
        val v = if (w >= 100) "${Math.round(w)}" else trimmed(w, 1)
        return sign + v + "万"
    }

    private fun trimmed(v: Double, digits: Int): String {
        val s = String.format(Locale.US, "%." + digits + "f", v)
        // Strips trailing zeros and a bare point, so "2.00" becomes "2".
        return if (s.contains('.')) s.trimEnd('0').trimEnd('.') else s
    }
}
