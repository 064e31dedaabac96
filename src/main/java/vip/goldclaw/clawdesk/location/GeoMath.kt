package vip.goldclaw.clawdesk.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Map-card geometry: WGS-84 → GCJ-02 (the frame AMap tiles and the AMap app use), Web-Mercator tile coordinates, distance text. */
object GeoMath {
    data class LatLng(val lat: Double, val lng: Double)

    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /** Outside mainland China GCJ-02 equals WGS-84, so the point is returned unchanged. */
    fun wgs84ToGcj02(lat: Double, lng: Double): LatLng {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return LatLng(lat, lng)
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return LatLng(lat + dLat, lng + dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        r += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return r
    }

    private fun transformLng(x: Double, y: Double): Double {
        var r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        r += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        r += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        r += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return r
    }

    /** Web-Mercator column in tile units at [zoom]; the integer part is the tile index. */
    fun tileX(lng: Double, zoom: Int): Double = (lng + 180.0) / 360.0 * (1 shl zoom)

    /** Web-Mercator row in tile units at [zoom]; the latitude is clamped to the Mercator range, the row to the map. */
    fun tileY(lat: Double, zoom: Int): Double {
        val r = lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
        val n = (1 shl zoom).toDouble()
        // Rounding at the clamped poles must not step outside the map's rows.
        return ((1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * n).coerceIn(0.0, n)
    }

    /** Metres as card text: under 1 km in whole metres ("350 米"), then kilometres with one decimal ("1.2 公里"), whole km from 100 km. */
    fun distanceText(meters: Float): String = when {
        meters < 1000f -> "${meters.roundToInt()} 米"
        meters < 100_000f -> "${floor(meters / 100f).toInt() / 10.0} 公里"
        else -> "${(meters / 1000f).roundToInt()} 公里"
    }
}
