/*
 * Renders chat cards that show a place on a tile-drawn map above an info row, with the whole card
 * opening the Amap app or, failing that, a browser page. MapCard takes WGS-84 coordinates,
 * converts them to GCJ-02 and passes them to StaticAmap. PlaceCard first resolves a name and city
 * through geocodePlace, which wraps queryGeocoder or blocking Geocoder calls and caches results in
 * placeCache. Both cards wrap their content in CardShell, show details with InfoRow, and build
 * launch links through openAmap with values escaped by enc. StaticAmap reports a tile failure
 * through a callback, and each card then drops the map and keeps only the info row.
 */
package vip.goldclaw.clawdesk.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import vip.goldclaw.clawdesk.location.GeoMath
import vip.goldclaw.clawdesk.location.LocationReporter

/**
 * 聊天里的地图卡片。
 *
 * 卡片 = 自绘静态地图（瓦片拼图，上半）+ 信息条（下半），整体圆角 14dp + 0.5dp 描边。
 * 整卡即一键入口：点开呼起高德 APP，没装则退浏览器。
 *
 *  - [MapCard]：按给定坐标展示一个位置。
 *  - [PlaceCard]：按名称/城市用系统 [Geocoder] 搜点，命中则展示地图并可导航，
 *    未命中则点开在高德地图里搜索。
 */

private const val AMAP_PKG = "com.autonavi.minimap"
/**
 * Shared tint for the map marker and for the info-row icon whenever a location is known.
 */
private val PinRed = Color(0xFFE53935)

/**
 * 自绘静态地图：按中心坐标和缩放级别把瓦片铺满整块区域，中央钉一个红色地点图标。
 * 瓦片全部加载完成后淡入；加载失败时回调 [onFailed]。
 */
@Composable
private fun StaticAmap(
    lat: Double,
    lng: Double,
    zoom: Int,
    onFailed: () -> Unit,
    modifier: Modifier = Modifier,
    tileDp: Float = 200f,
) {
    // This background colour is all the area shows while tiles are loading, because the tile
    // canvas and pin stay at alpha 0 until every tile has arrived.
    BoxWithConstraints(modifier.background(Color(0xFFF2EFE9))) {
        val density = LocalDensity.current
        // With the default tileDp of 200 this is 600 px at density 3, the figure used in the
        // example below.
        val tilePx = with(density) { tileDp.dp.toPx() }
        val boxW = with(density) { maxWidth.toPx() }
        val boxH = with(density) { maxHeight.toPx() }
        // GeoMath.tileX/tileY results are scaled by the tile size in pixels, so cx and cy are the
        // centre's pixel position on the whole tile grid; left and top then shift the box so that
        // point sits in its middle.
        val cx = GeoMath.tileX(lng, zoom) * tilePx
        val cy = GeoMath.tileY(lat, zoom) * tilePx
        val left = cx - boxW / 2f
        val top = cy - boxH / 2f
        // Example: with tilePx 600, boxW 1000, boxH 450 and centre (7350, 4800), left is 6850 and
        // top is 4575. Columns then run 11..13 and rows 7..8, six tiles in all, and tile (11, 7)
        // is drawn at offset (-250, -375).
        val i0 = floor(left / tilePx).toInt()
        val i1 = floor((left + boxW) / tilePx).toInt()
        val j0 = floor(top / tilePx).toInt()
        val j1 = floor((top + boxH) / tilePx).toInt()
        // Keyed on centre and zoom, so moving the point drops all earlier tiles and resets the
        // loaded flag, while a pure size change keeps them.
        val tiles = remember(lat, lng, zoom) { mutableStateMapOf<Pair<Float, Float>, ImageBitmap>() }
        var loaded by remember(lat, lng, zoom) { mutableStateOf(false) }
        // Re-runs when the visible tile range changes, such as on resize; tiles already in the map
        // are skipped, so only new ones are fetched.
        LaunchedEffect(lat, lng, zoom, i0, i1, j0, j1) {
            for (i in i0..i1) for (j in j0..j1) {
                val key = i.toFloat() to j.toFloat()
                if (tiles.containsKey(key)) continue
                val bitmap = OsmTileCache.getBitmap(zoom, i, j)
                // One missing tile stops the whole load: the effect returns before setting loaded,
                // so the map never fades in and the caller is told through onFailed.
                if (bitmap == null) {
                    onFailed()
                    return@LaunchedEffect
                }
                tiles[key] = bitmap.asImageBitmap()
            }
            // Reached only when every tile in the range was obtained, which starts the 260 ms fade
            // from 0 to 1.
            loaded = true
        }
        val alpha by animateFloatAsState(
            targetValue = if (loaded) 1f else 0f,
            animationSpec = tween(260),
            label = "map-fade",
        )
        Canvas(Modifier.fillMaxSize().alpha(alpha)) {
            val dstSize = IntSize(tilePx.toInt() + 1, tilePx.toInt() + 1)  // +1 消除亚像素接缝
            // Each key holds a tile's column and row; multiplying by tilePx and subtracting
            // left/top turns it into a position relative to the box.
            tiles.forEach { (idx, img) ->
                drawImage(
                    image = img,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(img.width, img.height),
                    dstOffset = IntOffset(
                        (idx.first * tilePx - left).toInt(),
                        (idx.second * tilePx - top).toInt(),
                    ),
                    dstSize = dstSize,
                    filterQuality = FilterQuality.Medium,
                )
            }
        }
        // 图标上移，让钉尖落在中心点。
        Icon(
            imageVector = Icons.Filled.Place,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-15).dp)
                .size(34.dp)
                .alpha(alpha),
            tint = PinRed,
        )
    }
}

/**
 * 一键入口：优先拉起高德地图 APP，拉不起则退浏览器打开网页版；都不行时提示。
 */
internal fun openAmap(context: Context, appUri: String, webUrl: String) {
    // The first attempt is pinned to the Amap package, so it throws ActivityNotFoundException when
    // that app is absent, and the browser URL is tried next.
    try {
        // FLAG_ACTIVITY_NEW_TASK lets these intents start from any Context, not only an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(appUri))
                .setPackage(AMAP_PKG)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "没有可以打开地图的应用", Toast.LENGTH_SHORT).show()
        }
    } catch (_: SecurityException) {
        // A SecurityException from the app launch takes the same browser fallback; if nothing
        // handles the web URL either, the user only sees a short toast.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "没有可以打开地图的应用", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Uri 组件编码：空格转 %20 而不是 '+'。 */
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/**
 * 地图卡容器：圆角 14dp + 0.5dp 描边 + 整卡 clickable，并带无障碍描述。
 */
@Composable
private fun CardShell(onClick: () -> Unit, description: String, content: @Composable () -> Unit) {
    // Clipping comes before the border and the click handler, so the border, the ripple and the
    // child content all follow the 14 dp rounded shape.
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clip(shape)
            .border(0.5.dp, MaterialTheme.colorScheme.outline, shape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description }
    ) { content() }
}

/** 信息条：图标 + 标题 + 副标题，可带一段尾注文字（主题色）。 */
@Composable
private fun InfoRow(icon: ImageVector, tint: Color, title: String, subtitle: String, action: String?) {
    // Icon and text are top-aligned, so a two-line subtitle grows downwards without re-centring
    // the icon.
    Row(
        Modifier
            .fillMaxWidth()
            .background(fill2())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        // The text column takes the remaining width, so the trailing action keeps its natural size
        // and long titles or subtitles wrap instead of pushing it out.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // An empty subtitle is left out entirely, with no blank line and no top padding.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    color = ink3(), fontSize = 12.5.sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 2,
                )
            }
        }
        // A null action leaves out both the text and its spacer; PlaceCard passes null while a
        // search is still running.
        if (action != null) {
            Spacer(Modifier.width(8.dp))
            Text(action, color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * 单点位置卡：自绘静态地图 + 信息条「标题 / 地址 / 导航」。
 * 整卡点开在高德里查看该点（浏览器兜底 = uri.amap.com 网页）。
 */
@Composable
fun MapCard(lat: Double, lng: Double, title: String, address: String) {
    // The click lambda captures this context for openAmap.
    val context = LocalContext.current
    // 入参 WGS-84 → GCJ-02：地图显示和高德 APP Intent 共用。
    val gcj = remember(lat, lng) { GeoMath.wgs84ToGcj02(lat, lng) }
    // 瓦片加载失败 → 不显示地图，只留信息条。
    val mapFailed = remember(lat, lng) { mutableStateOf(false) }
    // The app link uses the converted GCJ-02 point, while the web link passes the raw input
    // coordinates and declares them as wgs84. The title is escaped in both links, and the address
    // appears only in the accessibility description.
    CardShell(
        onClick = {
            openAmap(
                context,
                appUri = "androidamap://viewMap?sourceApplication=sampleapp" +
                    "&poiname=${enc(title)}&lat=${gcj.lat}&lon=${gcj.lng}&dev=0",
                webUrl = "https://uri.amap.com/marker?position=$lng,$lat&name=${enc(title)}" +
                    "&coordinate=wgs84&callnative=1&src=sampleapp",
            )
        },
        description = "位置卡片,$title,$address",
    ) {
        // Both branches show the same info row; the failure branch only drops the 150 dp map.
        // Because mapFailed is remembered per coordinate pair, new coordinates try the map again.
        if (mapFailed.value) {
            InfoRow(Icons.Filled.LocationOn, PinRed, title, address, action = "导航")
        } else {
            // Zoom 16 is used here, one level closer than PlaceCard's 15.
            StaticAmap(gcj.lat, gcj.lng, 16, { mapFailed.value = true }, Modifier.fillMaxWidth().height(150.dp))
            InfoRow(Icons.Filled.LocationOn, PinRed, title, address, action = "导航")
        }
    }
}

/** 地名解析结果。 */
private data class PlaceHit(val name: String, val lat: Double, val lng: Double, val address: String)

/** 地理编码缓存；只有 SDK 给出确定答复时才缓存未命中。 */
private val placeCache = LruCache<String, Any>(32)
/**
 * Sentinel stored for definite misses. The `as? PlaceHit` cast in geocodePlace turns it back into
 * null, so a cached miss returns null without querying again.
 */
private val NOT_FOUND = Any()

/**
 * 一条异步地理编码查询：
 *  - [biased] = true 且有 [here]：在其周围 ±0.3° 的范围内搜；
 *  - 否则不限范围。
 * 返回 (第一个地址, SDK 是否确定回应)；出错时为 (null, false)。
 */
private suspend fun queryGeocoder(
    here: GeoMath.LatLng?,
    geocoder: Geocoder,
    query: String,
    biased: Boolean,
): Pair<Address?, Boolean> = suspendCancellableCoroutine { cont ->
    val listener = object : Geocoder.GeocodeListener {
        // Only the first address is kept, since maxResults is 1; an empty list gives (null, true),
        // a definite miss that the caller may cache.
        override fun onGeocode(addresses: MutableList<Address>) {
            // The isActive check stops a continuation that was already cancelled, for example by
            // the caller's timeout, from being resumed.
            if (cont.isActive) cont.resume(addresses.firstOrNull() to true)
        }
        override fun onError(errorMessage: String?) {
            if (cont.isActive) cont.resume(null to false)
        }
    }
    try {
        // The box spans 0.3 degrees on each side of here: a point at (30.0, 120.0) searches
        // latitudes 29.7..30.3 and longitudes 119.7..120.3.
        if (biased && here != null) {
            geocoder.getFromLocationName(
                query, 1,
                here.lat - 0.3, here.lng - 0.3,
                here.lat + 0.3, here.lng + 0.3,
                listener,
            )
        } else {
            geocoder.getFromLocationName(query, 1, listener)
        }
    } catch (_: Exception) {
        // A synchronous throw while starting the query resolves as (null, false), the same result
        // as onError, so it is never cached.
        if (cont.isActive) cont.resume(null to false)
    }
}

/**
 * 地名 → 坐标。没有城市提示时优先在设备最近位置附近搜，搜不到再全局搜；
 * 整体 8 秒超时。Geocoder 不可用时返回 null。
 */
private suspend fun geocodePlace(context: Context, name: String, city: String): PlaceHit? {
    // The key includes the city, so the same name with and without a city hint is cached
    // separately; an empty city gives a key that starts with the separator.
    val key = "$city|$name"
    // A cached PlaceHit is returned directly and a cached NOT_FOUND yields null; both skip the
    // Geocoder.
    placeCache.get(key)?.let { return it as? PlaceHit }
    if (!Geocoder.isPresent()) return null
    // With a city the query becomes "city name", and no location bias is applied.
    val query = if (city.isEmpty()) name else "$city $name"
    val geocoder = Geocoder(context.applicationContext, Locale.SIMPLIFIED_CHINESE)
    // 仅无城市提示时才用最近位置（转成 GCJ-02）作范围偏置。
    val lastLoc = if (city.isEmpty()) LocationReporter.lastLocation else null
    val here: GeoMath.LatLng? = lastLoc?.let { GeoMath.wgs84ToGcj02(it.latitude, it.longitude) }
    val sdkDefinite = Ref.BooleanRef()

    // On timeout the whole block yields null and sdkDefinite stays false, so a slow lookup is not
    // cached as a miss.
    val address = withTimeoutOrNull(8_000L) {
        // Android 13 and later use the listener-based API; older versions run the blocking calls
        // on the IO dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            var result: Pair<Address?, Boolean> = null to false
            // The biased search runs first when a location is known. Any miss, definite or not,
            // falls through to an unbiased search, and sdkDefinite reflects only the last query.
            if (here != null) result = queryGeocoder(here, geocoder, query, biased = true)
            if (result.first == null) result = queryGeocoder(here, geocoder, query, biased = false)
            sdkDefinite.element = result.second
            result.first
        } else {
            var blockingDefinite = false
            val blockingFound = withContext(Dispatchers.IO) {
                try {
                    @Suppress("DEPRECATION")
                    val near = if (here != null) {
                        // Same ±0.3 degree box as queryGeocoder; the unbiased search below runs
                        // only if this finds nothing.
                        geocoder.getFromLocationName(
                            query, 1,
                            here.lat - 0.3, here.lng - 0.3,
                            here.lat + 0.3, here.lng + 0.3,
                        )?.firstOrNull()
                    } else {
                        null
                    }
                    @Suppress("DEPRECATION")
                    val found = near ?: geocoder.getFromLocationName(query, 1)?.firstOrNull()
                    // This is reached only when both blocking calls returned without throwing. It
                    // is copied to sdkDefinite only if withContext returns uncancelled, so a timeout
                    // or exception leaves it false and a transient failure is never cached as "not found".
                    blockingDefinite = true
                    found
                } catch (_: Exception) {
                    null
                }
            }
            sdkDefinite.element = blockingDefinite
            blockingFound
        }
    }

    // An address without both coordinates counts as no hit but keeps the definite flag, so it is
    // stored as NOT_FOUND.
    val hit = address
        ?.takeIf { it.hasLatitude() && it.hasLongitude() }
        ?.let {
            // Parts are joined with no separator and null parts are skipped; an address with only
            // locality and thoroughfare gives those two strings run together.
            val addrText = listOfNotNull(it.locality, it.subLocality, it.thoroughfare, it.subThoroughfare)
                .joinToString("")
            // featureName 为空或全是数字（门牌号）时，退回用户原来的地名。
            val feature = it.featureName
            // Example: a featureName of "88" counts as a house number, so the card shows the name
            // the user asked for instead.
            val displayName = if (feature.isNullOrBlank() || feature.all { ch -> ch.isDigit() }) {
                name
            } else {
                feature
            }
            PlaceHit(displayName, it.latitude, it.longitude, addrText)
        }
    if (hit != null) placeCache.put(key, hit)
    else if (sdkDefinite.element) placeCache.put(key, NOT_FOUND)   // 仅 SDK 确定回应才负缓存
    return hit
}

/**
 * 地点卡：按名称/城市搜点。命中 → 自绘地图 + 整卡点开导航到该地点；
 * 未命中 → 点开在高德地图里按名搜索。
 */
@Composable
fun PlaceCard(name: String, city: String) {
    val context = LocalContext.current
    // searching, hit and mapFailed are all keyed on name and city, so a new query resets the card
    // to its searching state.
    val searching = remember(name, city) { mutableStateOf(true) }
    val hit = remember(name, city) { mutableStateOf<PlaceHit?>(null) }
    // 瓦片加载失败 → 不显示地图，同 MapCard。
    val mapFailed = remember(name, city) { mutableStateOf(false) }
    LaunchedEffect(name, city) {
        // Any exception from the lookup is treated as a miss, and searching is cleared afterwards
        // whether or not a hit was found.
        hit.value = runCatching { geocodePlace(context, name, city) }.getOrDefault(null)
        searching.value = false
    }
    val canNavigate = hit.value != null
    // 副标题：搜索中 / 未命中提示 / 地址与距离。
    val subtitle = when {
        searching.value -> "正在定位「$name」…"
        hit.value == null -> if (city.isNotEmpty()) "$city · 点开在高德地图里搜「$name」" else "点开在高德地图里搜「$name」"
        else -> {
            val h = hit.value!!
            // Distance is shown only when a last device location exists. That location is
            // converted to GCJ-02 before measuring, while the hit coordinates are used as
            // returned.
            val dist = LocationReporter.lastLocation?.let {
                val loc = GeoMath.wgs84ToGcj02(it.latitude, it.longitude)
                val results = FloatArray(1)
                Location.distanceBetween(loc.lat, loc.lng, h.lat, h.lng, results)
                GeoMath.distanceText(results[0])
            }
            when {
                // Fallback order: address with distance, distance alone, address alone, then the
                // city, which can be empty.
                dist != null && h.address.isNotEmpty() -> "${h.address} · $dist"
                dist != null -> dist
                h.address.isNotEmpty() -> h.address
                else -> city
            }
        }
    }
    // With a hit the card opens route planning to the place. Without one, including while still
    // searching, it opens an Amap keyword search: the app link puts the city in front of the
    // keyword, and the web link passes it as a separate parameter.
    CardShell(
        onClick = {
            val h = hit.value
            if (h != null) openAmap(
                context,
                appUri = "amapuri://route/plan/?sourceApplication=sampleapp" +
                    "&dlat=${h.lat}&dlon=${h.lng}&dname=${enc(h.name)}&dev=0&t=0",
                webUrl = "https://uri.amap.com/navigation?to=${h.lng},${h.lat},${enc(h.name)}" +
                    "&mode=car&coordinate=gaode&callnative=1&src=sampleapp",
            ) else openAmap(   // 未命中 → 在高德里按名搜索
                context,
                appUri = "androidamap://poi?sourceApplication=sampleapp" +
                    "&keywords=${enc(if (city.isEmpty()) name else "$city $name")}&dev=0",
                webUrl = "https://uri.amap.com/search?keyword=${enc(name)}" +
                    (if (city.isNotEmpty()) "&city=${enc(city)}" else "") +
                    "&callnative=1&src=sampleapp",
            )
        },
        description = "目的地卡片,$name",
    ) {
        val h = hit.value
        // The map appears only after a hit, and stays hidden after a tile failure for this name
        // and city.
        if (h != null && !mapFailed.value) {
            StaticAmap(
                h.lat, h.lng, 15, { mapFailed.value = true },
                Modifier.fillMaxWidth().height(150.dp),
            )
        }
        // Icon and action follow three states. A hit shows the red place pin and the navigate
        // label, a finished miss shows the map icon and the search-in-map label, and a running
        // search shows the search icon with no action.
        InfoRow(
            if (canNavigate) Icons.Filled.Place else if (searching.value) Icons.Filled.Search else Icons.Filled.Map,
            if (canNavigate) PinRed else ink3(),
            title = h?.name ?: name,
            subtitle = subtitle,
            action = when {
                canNavigate -> "导航"
                !searching.value -> "在地图里搜"
                else -> null
            },
        )
    }
}
