package vip.goldclaw.clawdesk.ui

import android.content.Context
import vip.goldclaw.clawdesk.location.GeoMath

/**
 * Holds the arguments as fields so this call can be passed as a plain () -> Unit.
 */
private class MapCardsLambda(
    private val context: Context,
    private val query: String,
    private val here: GeoMath.LatLng?,
    private val lat: Double,
    private val lng: Double,
) : () -> Unit {
    override fun invoke() = mapCardsLambda(context, query, here, lat, lng)
}
