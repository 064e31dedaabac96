package vip.goldclaw.clawdesk.ui

import android.content.Context
import vip.goldclaw.clawdesk.location.GeoMath

/**
 * Holds the arguments as fields so this call can be passed as a plain () -> Unit.
 */
private class OpenAmapRoute(
    private val context: Context,
    private val query: String,
    private val here: GeoMath.LatLng?,
    private val lat: Double,
    private val lng: Double,
) : () -> Unit {
    override fun invoke() = openAmapRoute(context, query, here, lat, lng)
}

/** Opens AMap's route to the place (GCJ-02 [lat]/[lng]), starting from [here] when the location is known; the web page is the fallback. */
private fun openAmapRoute(context: Context, query: String, here: GeoMath.LatLng?, lat: Double, lng: Double) {
    val from = here?.let { "&slat=${it.lat}&slon=${it.lng}" }.orEmpty()
    openAmap(
        context,
        appUri = "amapuri://route/plan/?sourceApplication=sampleapp$from&dlat=$lat&dlon=$lng&dname=${enc(query)}&dev=0&t=0",
        webUrl = "https://uri.amap.com/navigation?to=$lng,$lat,${enc(query)}&mode=car&coordinate=gaode&callnative=1&src=sampleapp",
    )
}
