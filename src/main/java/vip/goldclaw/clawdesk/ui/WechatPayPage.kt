/*
 * Shows a WeChat Native scan-to-pay screen for one order. It fetches a prepay, renders its QR
 * code, and watches the order until it reaches a final state. Three coroutine paths share the
 * remembered states. The fetch effect fills prepay and qr, and re-runs whenever generation
 * changes. The poll loop and the resume check both call checkOnce, which writes paidType or error.
 * A non-null paidType swaps the body for PaidView, and the error text decides whether a retry
 * button appears.
 */
package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.PaymentApi
import java.util.concurrent.CancellationException

// ──────── 微信 Native 扫码支付 ────────

private const val POLL_MS = 2500L
/**
 * 100 * 60 * 1000 = 6,000,000 ms, which is 100 minutes. After that long the fetch effect bumps
 * generation to request a fresh prepay and QR. The saved poster's footer states a 2-hour validity.
 */
private const val QR_REFRESH_MS = 100 * 60 * 1000L

/**
 * 微信扫码支付页。
 */
@Composable
fun WechatPayPage(
    order: PayingOrder,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until the first fetch succeeds. The poll loop and the resume check skip status queries
    // while it is null, unless the order uses viaAppPay.
    val prepay = remember { mutableStateOf<PaymentApi.NativePrepay?>(null) }
    val qr = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Written only by checkOnce, with the order type, once the status is "paid". Any non-null
    // value switches the page to PaidView and ends polling.
    val paidType = remember { mutableStateOf<String?>(null) }
    // Incremented to restart the fetch effect: by the effect itself after QR_REFRESH_MS, and by
    // the regenerate button.
    val generation = remember { mutableIntStateOf(0) }
    // Counts ON_RESUME events from the observer below. Its value only serves as a LaunchedEffect
    // key, and 0 means no resume has been seen.
    val resumeTick = remember { mutableIntStateOf(0) }
    // Message and success flag from the last save or open-WeChat attempt. Null hides the status
    // line.
    val saveState = remember { mutableStateOf<Pair<String, Boolean>?>(null) } // (msg, ok)
    val savedOnce = remember { mutableStateOf(false) } // 存过二维码 → 第一步打勾

    // 取 Native → 生成 QR 位图
    LaunchedEffect(order.id, generation.intValue) {
        // Orders with viaAppPay get no QR. For them only the poll loop and the resume check run.
        if (order.viaAppPay) return@LaunchedEffect
        // Clears an earlier error so a retry shows the spinner instead of the old message.
        error.value = null
        // runCatching also catches cancellation, which is why the failure branch rethrows it.
        runCatching { withContext(Dispatchers.IO) { nativePrepayRequest(order) } }
            .onSuccess { p ->
                prepay.value = p
                // The bitmap is built on Dispatchers.Default, and the result replaces any previous
                // QR.
                qr.value = withContext(Dispatchers.Default) { prepayQrBitmap(p) }
                // The effect stays suspended here for 100 minutes unless order.id or generation
                // changes first. Bumping generation afterwards re-keys this same effect, which
                // cancels this run and starts a new fetch.
                delay(QR_REFRESH_MS)
                generation.intValue += 1
            }
            .onFailure { e ->
                if (e is CancellationException) throw e
                // A failed fetch may mean the order has already ended, so checkOnce is asked
                // first. The fetch error is shown only when checkOnce finds no final state, using
                // the ApiError message when there is one.
                if (!checkOnce(order, paidType, error)) {
                    error.value = (e as? ApiError)?.message ?: "生成支付二维码失败,请稍后重试"
                }
            }
    }

    // 轮询到账
    LaunchedEffect(order.id) {
        // paidType is read only when the effect starts; payments that arrive later are caught
        // inside the loop.
        if (paidType.value != null) return@LaunchedEffect
        // The first check comes after 2.5 s, then one every POLL_MS (2500 ms). The loop ends when
        // checkOnce returns true or paidType is set elsewhere. While prepay is still null and
        // viaAppPay is false, iterations only sleep.
        delay(POLL_MS)
        while (true) {
            // viaAppPay: Native 还没到,仅轮订单 status
            if (prepay.value != null || order.viaAppPay) {
                if (checkOnce(order, paidType, error)) return@LaunchedEffect
            }
            // Catches paidType set by the resume check between iterations.
            if (paidType.value != null) return@LaunchedEffect
            delay(POLL_MS)
        }
    }

    // Keyed on the boolean, so it fires once when payment is first seen rather than on every
    // recomposition.
    LaunchedEffect(paidType.value != null) { if (paidType.value != null) PurchaseNav.notePaid() }

    // 切回 App 时立即 checkOnce
    LaunchedEffect(resumeTick.intValue) {
        // Skips the initial key 0 and checks only when a check is meaningful: not yet paid, and
        // either a prepay exists or the order uses viaAppPay. Adding an observer to an already
        // resumed lifecycle replays ON_RESUME, so the tick can reach 1 right away.
        if (resumeTick.intValue > 0 && paidType.value == null &&
            (prepay.value != null || order.viaAppPay)
        ) {
            checkOnce(order, paidType, error)
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is removed in onDispose, so a new lifecycle or leaving the page does not leave
    // it registered.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick.intValue += 1
        }
        lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) }
    }

    // Permission result path, used only below API 29. A denial shows a screenshot hint instead of
    // saving.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) save(scope, prepay, qr, context, order, saveState, savedOnce)
        else saveState.value = "没有相册权限,可以截屏后在微信里选这张截图" to false
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .systemBarsPadding().imePadding(),
    ) {
        // The header's back action becomes onDone once the order is paid, and is onBack otherwise.
        SecondaryPageHeader(if (paidType.value != null) onDone else onBack) { Text("微信支付") }

        // Returning here skips the payment body, so only the header and PaidView remain.
        paidType.value?.let { PaidView(it, onDone); return }

        // 可滚动的主体,内容自上而下排列
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Prefers a non-empty prepay subject over the order title.
            Text(
                text = prepay.value?.subject?.takeIf { it.isNotEmpty() } ?: order.title,
                color = ink3(),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // The amount below prefers the prepay amount over the order amount, and is omitted
            // when both are null.
            Spacer(Modifier.height(4.dp))
            (prepay.value?.amount ?: order.amount)?.let { amt ->
                Text(yuan(amt), fontSize = 34.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(18.dp))

            // Branch order matters. An error wins over the viaAppPay spinner, and the QR card
            // appears only when there is no error, no viaAppPay, and qr is non-null.
            when {
                error.value != null -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            error.value.orEmpty(),
                            color = badgeColor(), fontSize = 15.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(10.dp))
                        // This text comes from checkOnce for failed or canceled orders, and those
                        // get no regenerate button. Other errors get one, which clears the error
                        // and bumps generation.
                        if (!error.value.orEmpty().contains("取消或失效")) {
                            TextButton(onClick = {
                                error.value = null
                                generation.intValue += 1
                            }) { Text("重新生成") }
                        }
                    }
                }
                order.viaAppPay -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        ClawSpinner(Modifier.size(28.dp))
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "正在等待微信支付结果…",
                            color = ink3(),
                            fontSize = 15.sp,
                        )
                    }
                }
                // Shown while the prepay or its bitmap is still pending.
                qr.value == null -> {
                    Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                        ClawSpinner(Modifier.size(28.dp))
                    }
                }
                else -> {
                    // 白卡承托二维码
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The earlier branch handled a null qr, so the !! holds here.
                        // FilterQuality.None keeps module edges hard when the bitmap is stretched
                        // to 220 dp.
                        Image(
                            bitmap = qr.value!!.asImageBitmap(),
                            contentDescription = "微信支付二维码",
                            modifier = Modifier.size(220.dp),
                            filterQuality = FilterQuality.None,
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    // 双按钮并排 —— 一个存二维码到相册,一个跳微信
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            Modifier
                                .weight(1f)
                                .height(50.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary)
                                .clickable {
                                    // Below API 29, saving needs WRITE_EXTERNAL_STORAGE, so a
                                    // missing grant goes through the launcher. On 29 and up, save
                                    // runs directly.
                                    if (Build.VERSION.SDK_INT < 29 &&
                                        ContextCompat.checkSelfPermission(
                                            context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        ) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        saveLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    } else {
                                        save(scope, prepay, qr, context, order, saveState, savedOnce)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.Download, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onPrimary)
                                Spacer(Modifier.width(6.dp))
                                Text("保存到相册", color = MaterialTheme.colorScheme.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // The open-WeChat result feeds saveState, so a missing app is reported on
                        // the same status line as saving.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(50.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable { if (!openWeChat(context)) saveState.value = "没找到微信,请先安装微信" to false },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("打开微信", color = Color(0xFF07C160), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // The status line uses one color for success and badgeColor() for failure.
                    saveState.value?.let { (msg, ok) ->
                        Spacer(Modifier.height(10.dp))
                        Text(msg, color = if (ok) Color(0xFF07C160) else badgeColor(), fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                    Spacer(Modifier.height(22.dp))
                    // Only step 1 can show as done, and only once some save has succeeded.
                    PaySteps(paid = savedOnce.value)
                }
            }

            Spacer(Modifier.height(18.dp))
            Text(
                "付款完成后回到这里会自动更新。关掉这页不会取消订单,24 小时内可在「待支付订单」里继续支付。",
                color = ink3(),
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Builds a poster from the current QR and saves it on Dispatchers.IO, then reports the result
 * through saveState.
 */
private fun save(
    scope: kotlinx.coroutines.CoroutineScope,
    prepay: MutableState<PaymentApi.NativePrepay?>, qr: MutableState<Bitmap?>,
    context: Context, order: PayingOrder, saveState: MutableState<Pair<String, Boolean>?>,
    savedOnce: MutableState<Boolean>,
) {
    // Does nothing while the prepay or QR is not ready yet, for example a tap that lands right
    // after a regenerate.
    val p = prepay.value ?: return
    val code = qr.value ?: return
    scope.launch {
        val ok = withContext(Dispatchers.IO) {
            // The poster subject falls back to the order title when the prepay subject is null or
            // empty, matching the page header.
            saveToGallery(context, posterBitmap(code, p.amount, p.subject?.takeIf { it.isNotEmpty() } ?: order.title))
        }
        // Refers to steps 2 and 3 of PaySteps, since step 1 is the save just completed.
        saveState.value = if (ok) "已保存到相册,按下面第 ② ③ 步付款" to true
        else "保存失败,可以截屏后在微信里选这张截图" to false
        // savedOnce is never reset, so the tick on step 1 stays even after a later failed save.
        if (ok) { savedOnce.value = true }
    }
}

@Composable
private fun PaySteps(paid: Boolean) {
    val steps = listOf(
        "保存二维码到相册" to "点上面「保存到相册」",
        "打开微信「扫一扫」" to "微信首页右上角 ⊕ → 扫一扫",
        "点右上角「相册」选这张图" to "识别后按提示完成付款",
    )
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // done is true only for index 0 when paid. Every other step shows i + 1, so the third step
        // shows "3".
        steps.forEachIndexed { i, (title, sub) ->
            val done = i == 0 && paid
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(if (done) Color(0xFF07C160) else MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (done) "✓" else (i + 1).toString(),
                        color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text(sub, fontSize = 12.5.sp, color = ink3())
                }
            }
        }
    }
}

/**
 * "topup" and "gift_subscription" each get their own text. Any other type, including the
 * "subscription" default from checkOnce, gets the plan text.
 */
@Composable
private fun PaidView(type: String, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the matching one below share the free height, which centers the message
        // and pushes the button to the bottom.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Text("支付成功", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            when (type) {
                "topup" -> "算力已到账,30 天内有效,优先于套餐算力使用。"
                "gift_subscription" -> "礼品券已生成,兑换码可在官网「订阅 › 礼品券」里查看。"
                else -> "套餐已更新,可在「设置 › 订阅」与「使用情况」里查看。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.fillMaxWidth().height(54.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary).clickable(onClick = onDone),
            contentAlignment = Alignment.Center,
        ) { Text("完成", color = MaterialTheme.colorScheme.onPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
    }
}

// ──────── QR rendering (ZXing → Bitmap) ────────

fun qrBitmap(content: String, size: Int): Bitmap {
    // Sets a one-module quiet zone, error-correction level M, and UTF-8 so that non-ASCII content
    // encodes.
    val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.CHARACTER_SET to "UTF-8")
    // The writer scales modules to fit the requested size, so the matrix is size × size, or larger
    // when the code needs more room.
    val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(m.width * m.height)
    // Fills row-major: pixel (x, y) goes to y * width + x, so in a 300-wide matrix (2, 1) lands at
    // 302. Set modules get the dark color, and the rest get opaque white.
    for (y in 0 until m.height) for (x in 0 until m.width) pixels[y * m.width + x] =
        if (m.get(x, y)) 0xFF0F172A.toInt() else 0xFFFFFFFF.toInt()
    return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
}

/** 支付海报 900×1240 */
internal fun posterBitmap(qr: Bitmap, amount: Double, subject: String): Bitmap {
    // Every text line is centered at x = 450 with one Paint mutated between lines, so each apply
    // must set every property that differs from the line before.
    val w = 900; val h = 1240
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(0xFFFFFFFF.toInt())
    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFF07C160.toInt(); textSize = 46f; typeface = Typeface.DEFAULT_BOLD }
    c.drawText("钳多多 · 微信支付", w / 2f, 110f, title)
    title.apply { color = 0xFF475569.toInt(); textSize = 34f; typeface = Typeface.DEFAULT }
    // The subject is cut to its first 24 characters.
    c.drawText(subject.take(24), w / 2f, 180f, title)
    title.apply { color = 0xFF0F172A.toInt(); textSize = 78f; typeface = Typeface.DEFAULT_BOLD }
    c.drawText(yuan(amount), w / 2f, 280f, title)

    val qrSize = 720
    // Scaled to 720 px with filtering off so modules stay sharp. It is placed at x = (900 − 720) /
    // 2 = 90 and y = 330, so it spans 330 to 1050, above the footer text at 1120.
    val scaled = Bitmap.createScaledBitmap(qr, qrSize, qrSize, false)
    c.drawBitmap(scaled, (w - qrSize) / 2f, 330f, null)

    title.apply { color = 0xFF475569.toInt(); textSize = 32f; typeface = Typeface.DEFAULT }
    c.drawText("微信「扫一扫」→ 右上角「相册」→ 选这张图", w / 2f, 1120f, title)
    title.apply { color = 0xFF94A3B8.toInt(); textSize = 26f }
    c.drawText("二维码 2 小时内有效 · shop.example", w / 2f, 1175f, title)
    return bmp
}

/**
 * The file name carries the current time in milliseconds, so repeated saves get different names.
 * The result is whatever GallerySave.saveBitmap returns.
 */
internal fun saveToGallery(context: Context, bmp: Bitmap): Boolean =
    GallerySave.saveBitmap(
        context, bmp,
        "钳多多支付_${System.currentTimeMillis()}.png",
        "钳多多微信支付二维码",
    )

/** 拉起微信 App。优先 weixin:// scheme,没注册时回退到 launcher intent。 */
private fun openWeChat(context: Context): Boolean {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context.
    val schemeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // startActivity throws when nothing handles the intent. That is caught, and the explicit
    // launcher component is tried next.
    try {
        context.startActivity(schemeIntent); return true
    } catch (_: Exception) { /* ignore,fall through */ }
    val launcher = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Returns false only when both intents fail to start.
    try { context.startActivity(launcher); return true } catch (_: Exception) { return false }
}

/** 查一次订单状态 → true=终态(已付/失败/已取消)停止 */
private suspend fun checkOnce(
    order: PayingOrder, paidType: MutableState<String?>,
    error: MutableState<String?>,
): Boolean {
    // Any exception from orderStatus, including network errors, becomes null here, and the
    // function returns false so callers keep polling.
    val s = withContext(Dispatchers.IO) { runCatching { PaymentApi.orderStatus(order.id) }.getOrNull() }
        ?: return false
    // A paid order with an empty orderType is recorded as "subscription". Statuses other than
    // paid, failed and canceled are not final and fall through to false.
    when (s.status) {
        "paid" -> { paidType.value = s.orderType.ifEmpty { "subscription" }; return true }
        "failed", "canceled" -> { error.value = "订单已取消或失效,请返回重新下单。"; return true }
    }
    return false
}
