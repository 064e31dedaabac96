/*
 * Checks GeoMath: the WGS-84 to GCJ-02 shift moves a mainland China point and leaves a point
 * outside China unchanged, tile coordinates follow the Web Mercator grid, and distance text
 * switches from metres to kilometres with rounding.
 */
package vip.goldclaw.clawdesk.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import vip.goldclaw.clawdesk.location.GeoMath
import kotlin.math.cos
import kotlin.math.hypot

/** Map cards: GCJ-02 shift inside China only, tile coordinates, distance text. */
class GeoMathTest {
    @Test fun gcjShiftsMainlandPointsByHundredsOfMetresAndLeavesOthers() {
        val bj = GeoMath.wgs84ToGcj02(39.9087, 116.3975)
        // Turns the degree offsets into metres at about 111 km per degree, with longitude scaled
        // by the cosine of the latitude. The result is only a rough size, so the bound is a wide
        // 100 to 1000 m.
        val metres = hypot((bj.lat - 39.9087) * 111_000, (bj.lng - 116.3975) * 111_000 * cos(Math.toRadians(39.9)))
        assertTrue("shift $metres m", metres in 100.0..1000.0)
        assertEquals(GeoMath.LatLng(48.8584, 2.2945), GeoMath.wgs84ToGcj02(48.8584, 2.2945))
    }

    @Test fun tileCoordinatesFollowWebMercator() {
        // Zoom 1 is a 2 by 2 grid, so latitude 0 and longitude 0 sit exactly on the shared corner,
        // at 1.0 on both axes.
        assertEquals(1.0, GeoMath.tileX(0.0, 1), 1e-9)
        assertEquals(1.0, GeoMath.tileY(0.0, 1), 1e-9)
        assertEquals(0.0, GeoMath.tileX(-180.0, 5), 1e-9)
        // north is up: higher latitude, smaller row; the poles clamp inside the map
        assertTrue(GeoMath.tileY(60.0, 3) < GeoMath.tileY(10.0, 3))
        assertTrue(GeoMath.tileY(90.0, 3) >= 0.0)
    }

    @Test fun distanceTextSwitchesFromMetresToKilometres() {
        // 349.6 rounds to 350 metres. From 1250 m the text is in kilometres with one decimal, and
        // at 150400 m the decimal is dropped.
        assertEquals("350 米", GeoMath.distanceText(349.6f))
        assertEquals("1.2 公里", GeoMath.distanceText(1_250f))
        assertEquals("99.9 公里", GeoMath.distanceText(99_990f))
        assertEquals("150 公里", GeoMath.distanceText(150_400f))
    }
}
