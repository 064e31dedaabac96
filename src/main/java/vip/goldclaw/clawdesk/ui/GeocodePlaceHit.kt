/*
 * Geocodes query to one address, first inside a box around here, then with an unbounded search
 * that sets definite when it returns.
 */
package vip.goldclaw.clawdesk.ui

import android.location.Address
import android.location.Geocoder
import kotlin.jvm.internal.Ref
import vip.goldclaw.clawdesk.location.GeoMath

private fun geocodePlaceHit(
    here: GeoMath.LatLng?,
    geocoder: Geocoder,
    query: String,
    definite: Ref.BooleanRef,
): Address? {
    // The box reaches 0.3 degrees each way, so lat 30.0 searches 29.7 to 30.3. A null here or a
    // thrown exception means no hit.
    var hit = here?.let { h ->
        runCatching {
            geocoder.getFromLocationName(
                query, 1,
                h.lat - 0.3, h.lng - 0.3, h.lat + 0.3, h.lng + 0.3,
            )?.firstOrNull()
        }.getOrNull()
    }
    if (hit == null) {
        hit = runCatching {
            geocoder.getFromLocationName(query, 1)?.firstOrNull().also { definite.element = true }
        }.getOrNull()
    }
    return hit
}
