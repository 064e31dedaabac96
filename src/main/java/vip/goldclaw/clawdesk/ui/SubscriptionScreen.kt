/*
 * Drives the purchase flow for plans and top-up packs. `PurchaseOverlay` shows
 * `SubscriptionScreen` only while `PurchaseNav.target` is set. The screen keeps catalog,
 * subscription, balance, orders and per-plan quotes in remembered state and reloads them when
 * `PurchaseNav.paidGeneration` changes. While `paying` is non-null, it swaps itself for
 * `WechatPayPage`. Every new order goes through `startPay`, which uses `busy` to allow one request
 * at a time. `isFresh` filters the pending orders, and `loadPaymentBundle` refreshes them after
 * payment or cancellation.
 */
package vip.goldclaw.clawdesk.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.ApiError
import vip.goldclaw.clawdesk.net.PaymentApi

/**
 * 购买覆盖层：[PurchaseNav.target] 非空时盖在聊天之上（聊天里的额度提示 → 开通/充值）。
 * 返回或关闭 → [PurchaseNav.close]。
 */
@Composable
fun PurchaseOverlay() {
    // With no target the composable emits nothing, so the chat below stays visible.
    val target = PurchaseNav.target ?: return
    // The opaque background covers the chat, and `safeDrawingPadding` keeps the content clear of
    // system bars and cutouts.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        // Passing a non-null `onBack` turns on the screen's own top bar and back handling.
        SubscriptionScreen(
            focusPlan = target.plan,
            focusTopup = target.focusTopup,
            onBack = { PurchaseNav.close() },
        )
    }
}

/**
 * 订阅与充值页：当前套餐、可购套餐（按周期报价）、加油包、待支付订单。
 * 下单后进入 [WechatPayPage]；支付结果只以服务器的订单状态为准。
 * [onBack] 非空时（覆盖层）带顶栏；设置子页里由设置页的返回处理。
 */
@Composable
fun SubscriptionScreen(
    focusPlan: String? = null,
    focusTopup: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    // The current context is forwarded to each `loadPaymentBundle` call.
    val context = LocalContext.current
    // Jobs launched in this scope are cancelled when the screen leaves composition, including
    // order creation and cancellation.
    val scope = rememberCoroutineScope()
    var catalog by remember { mutableStateOf<PaymentApi.Catalog?>(null) }
    var current by remember { mutableStateOf<PaymentApi.CurrentSub?>(null) }
    var balance by remember { mutableStateOf<PaymentApi.TopupBalance?>(null) }
    // `orders`, `loading` and `notice` stay as `MutableState` objects rather than delegated vars
    // because `loadPaymentBundle` takes and writes the state objects themselves.
    val orders = remember { mutableStateOf<List<PaymentApi.Order>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Also kept as a state object, because `buyPlan` receives `cycle` itself rather than its
    // current value.
    val cycle = remember { mutableStateOf(PaymentApi.Cycle.Monthly) }
    // Maps plan id to quote. A missing key means the quote has not arrived. A null value means it
    // was loaded as null; both fall back to catalog prices.
    var quotes by remember { mutableStateOf<Map<String, PaymentApi.Quote?>>(emptyMap()) }
    // Holds the id of the plan or pack being ordered; null means no order request is running, and
    // every buy button is disabled otherwise.
    var busy by remember { mutableStateOf<String?>(null) }
    // A non-null value replaces the whole screen with the payment page.
    var paying by remember { mutableStateOf<PayingOrder?>(null) }

    // Reloads on entry and after every payment that reached "paid".
    LaunchedEffect(PurchaseNav.paidGeneration) {
        // The spinner flag goes up first. It comes down only at the end of `loadPaymentBundle`, so
        // it covers both stages.
        loading.value = true
        // The three loads run one after another on IO, and each failure is handled separately. A
        // catalog failure sets the notice. A failed subscription or balance load keeps the
        // previous value.
        withContext(Dispatchers.IO) {
            loadCatalog().onSuccess { catalog = it }.onFailure { notice.value = (it as? ApiError)?.message ?: "套餐加载失败" }
            loadCurrentSubscription().onSuccess { current = it }
            loadTopupBalance()?.let { balance = it }
        }
        // Orders load last and reset `loading` when done, whether or not they succeed.
        loadPaymentBundle(context, loading, orders, notice)
    }

    // While an order is being paid, only the pay page is composed; the `return` below skips
    // everything else, including the outer back handler.
    paying?.let { order ->
        val leavePay = { paying = null; scope.launch { loadPaymentBundle(context, loading, orders, notice) }; Unit }
        // Back leaves the pay page without closing the overlay and refreshes the order list, since
        // the order may now be paid or still pending.
        BackHandler(onBack = leavePay)
        // `onDone` clears `paying` and also closes the overlay when there is one. Inside settings
        // it just returns to this screen.
        WechatPayPage(
            order = order,
            onBack = leavePay,
            onDone = { paying = null; onBack?.invoke() },
        )
        // Stops composition here so no list content or second `BackHandler` is emitted beneath the
        // pay page.
        return
    }
    // Registered only in overlay mode. In the settings page, back is handled by the settings
    // screen instead.
    if (onBack != null) BackHandler(onBack = onBack)

    // The `busy` check and assignment happen synchronously on the UI thread before the coroutine
    // starts, so a double tap creates one order. For example, tapping plan "pro" sets `busy` =
    // "pro": that button reads "正在下单…" and all other buy buttons are disabled until the request
    // finishes.
    fun startPay(id: String, make: suspend () -> PaymentApi.CreatedOrder, title: String) {
        if (busy != null) return
        busy = id
        notice.value = null
        scope.launch {
            // `make` runs on IO. On success, the pay page opens with the server's order id and
            // amount. On failure, the `ApiError` message or a fallback is shown.
            runCatching { withContext(Dispatchers.IO) { make() } }
                .onSuccess { paying = PayingOrder(it.id, title, it.amount) }
                .onFailure { notice.value = (it as? ApiError)?.message ?: "下单失败,请稍后再试" }
            // `busy` is cleared after either outcome, which re-enables every buy button.
            busy = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The header exists only in overlay mode, matching the `BackHandler` condition above.
        if (onBack != null) SecondaryPageHeader(onBack = onBack, title = "订阅与充值")
        // `weight(1f)` gives the scrolling body whatever height the header leaves.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 32.dp),
        ) {
            // A local copy lets every row below read one consistent snapshot of the subscription.
            val sub = current
            // Only the exact status "active" counts. A null subscription or any other status is
            // treated as not subscribed.
            val active = sub?.status == "active"
            SettingsGroup(title = "当前套餐", rows = buildList<@Composable () -> Unit> {
                // An active plan with an empty name still shows "已订阅" rather than a blank value.
                add { SettingsRow(null, "套餐", value = if (active) sub!!.planName.ifEmpty { "已订阅" } else "未开通") }
                // The expiry row appears only for an active plan that has an `endsAt`.
                if (active) sub!!.endsAt?.let { end -> add { SettingsRow(null, "到期", value = dateText(end)) } }
                // The balance row appears once a balance has loaded. Credits are multiplied by
                // 10000 before formatting, so 1.5 credits are passed as 15000.
                balance?.let { b ->
                    add { SettingsRow(null, "加油包余额", b.nearestExpiry?.let { "最早 ${dateText(it)} 到期" }, formatComputeWan(b.credits * 10000)) }
                }
                // A subscription that is no longer active but still on record can be cleared
                // before buying a new one.
                if (sub != null && !active) {
                    // Only shown when a subscription exists and is not active, as the condition
                    // above requires.
                    add {
                        // The row is clickable and has an empty value.
                        SettingsRow(null, "清除已过期的订阅", null, "", true, onClick = {
                            scope.launch {
                                // On success `current` becomes null, so the plan row shows "未开通"
                                // and this clear row disappears without a reload.
                                runCatching { withContext(Dispatchers.IO) { cancelExpiredSub() } }
                                    .onSuccess { current = null }
                                    .onFailure { notice.value = (it as? ApiError)?.message ?: "操作失败" }
                            }
                        })
                    }
                }
            })
            // The notice sits under the current-plan group. It is cleared only when `startPay`
            // begins and is overwritten by later failures.
            notice.value?.let {
                Text(it, color = badgeColor(), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp))
            }
            // The spinner shows only until a catalog has loaded once. Later reloads keep the old
            // catalog visible without it.
            if (loading.value && catalog == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { ClawSpinner(Modifier.size(22.dp)) }
            }

            // Only "pending" orders younger than the TTL are listed. Older ones stay in `orders`
            // but are hidden.
            val pending = orders.value.filter { it.status == "pending" && isFresh(it.createdAt) }
            if (pending.isNotEmpty()) {
                // One row per pending order, showing the subject (or "订单"), creation time and
                // amount, with pay and cancel buttons.
                SettingsGroup(title = "待支付订单", rows = pending.map { o ->
                    @Composable {
                        // "去支付" reopens the pay page with the existing order's id and amount, so
                        // no new order is created.
                        SettingsRow(null, o.subject.ifEmpty { "订单" }, shortTime(o.createdAt), yuan(o.amount), trailing = {
                            TextButton(onClick = { paying = PayingOrder(o.id, o.subject, o.amount) }) { Text("去支付") }
                            TextButton(onClick = {
                                scope.launch {
                                    // The order list is reloaded whether or not cancellation
                                    // succeeds, so the row reflects the server's current state.
                                    runCatching { withContext(Dispatchers.IO) { cancelOrder(o) } }
                                        .onFailure { notice.value = (it as? ApiError)?.message ?: "取消失败" }
                                    loadPaymentBundle(context, loading, orders, notice)
                                }
                            }) { Text("取消") }
                        })
                    }
                })
            }

            // Free plans are never offered for purchase.
            val plans = catalog?.plans.orEmpty().filter { !it.isFree }
            val topups = catalog?.topups.orEmpty()
            // A local composable that closes over `plans`, `quotes`, `cycle`, `busy` and
            // `startPay`, so it can be called in either order at the bottom.
            @Composable
            fun PlanSection() {
                // Without paid plans the whole section, including its caption, is omitted.
                if (plans.isEmpty()) return
                // Tabs are the union of every plan's cycles, sorted by months. If plan A offers
                // Monthly and Yearly and plan B only Monthly, two tabs appear.
                val cycles = plans.flatMap { it.cyclePrices.keys }.distinct().sortedBy { it.months }
                Text("套餐", color = ink3(), fontSize = 13.sp, modifier = Modifier.padding(start = 32.dp, top = 22.dp, bottom = 7.dp))
                // With a single cycle no selector is drawn, and `cycle` keeps its current value.
                if (cycles.size > 1) {
                    ClawSegmented(
                        options = cycles.map { it to it.label },
                        selected = cycle.value,
                        onSelect = { cycle.value = it },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                plans.forEach { plan ->
                    LaunchedEffect(plan.id) {
                        val q = withContext(Dispatchers.IO) { loadQuote(plan) }
                        // Each result copies the map and adds one entry on the UI thread, so
                        // quotes arriving one after another each keep the earlier entries.
                        quotes = quotes + (plan.id to q)
                    }
                    // `full` is the catalog price for the selected cycle, or null when the plan
                    // does not offer that cycle.
                    val full = plan.cyclePrices[cycle.value]
                    val quoted = quotes[plan.id]?.cycles?.get(cycle.value)
                    // A quoted final amount wins over the catalog price. For example, full 30 and
                    // a quote of 20 displays 20.
                    val price = quoted?.finalAmount ?: full
                    // Buying needs a catalog price for the cycle, and the quote must not say
                    // `allowed = false`. A missing quote does not block.
                    val allowed = full != null && quoted?.allowed != false
                    // This is the plan the user currently holds only while the subscription is
                    // active.
                    val isCurrent = active && sub?.planId == plan.id
                    // The card gets a primary-colour border when it is the plan the overlay was
                    // opened for, or when the catalog marks it as highlighted.
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 6.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .then(
                                if (plan.id == focusPlan || plan.highlight) Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
                                else Modifier,
                            )
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(plan.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // A plan without a price for this cycle shows "不支持" plus the cycle
                            // label instead of an amount.
                            Text(price?.let { "${yuan(it)} / ${cycle.value.label}" } ?: "不支持${cycle.value.label}", color = ink3(), fontSize = 14.sp)
                        }
                        // The monthly quota is scaled by 10000 before formatting, the same as the
                        // balance credits above.
                        plan.monthlyQuota?.let { Text("每月算力 ${formatComputeWan(it * 10000)}", color = ink3(), fontSize = 13.sp) }
                        // Trial days are shown only when the value is present and greater than
                        // zero.
                        plan.trialDays?.takeIf { it > 0 }?.let { Text("试用 $it 天", color = ink3(), fontSize = 13.sp) }
                        plan.features.forEach { Text("· $it", fontSize = 13.sp) }
                        // Both deductions are summed before the check, so 5 + 3 shows a single
                        // line with yuan(8).
                        quoted?.takeIf { it.deduction + it.commissionDeduction > 0 }?.let {
                            Text("已抵扣 ${yuan(it.deduction + it.commissionDeduction)}", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // The order title combines the plan name and cycle label, and `buyPlan`
                        // receives the `cycle` state.
                        ClawButton(
                            onClick = { startPay(plan.id, { buyPlan(plan, cycle) }, "${plan.name} · ${cycle.value.label}") },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = allowed && busy == null,
                        ) {
                            Text(
                                when {
                                    busy == plan.id -> "正在下单…"
                                    isCurrent -> "续费"
                                    active -> "更换为此套餐"
                                    else -> "开通"
                                },
                            )
                        }
                    }
                }
            }
            // Same pattern as `PlanSection`, but a pack's price is fixed and needs no quote.
            @Composable
            fun TopupSection() {
                // With no packs, the group and its description are skipped entirely.
                if (topups.isEmpty()) return
                SettingsGroup(title = "加油包", description = "加油包算力优先于套餐算力使用,过期作废。", rows = topups.map { pkg ->
                    @Composable {
                        SettingsRow(
                            null, pkg.title, "${pkg.validityDays} 天有效", "",
                            trailing = {
                                TextButton(enabled = busy == null, onClick = { startPay(pkg.id, { buyTopup(pkg) }, pkg.title) }) {
                                    // The button shows the pack price, or "下单中…" while this pack's
                                    // order is being created.
                                    Text(if (busy == pkg.id) "下单中…" else yuan(pkg.amount))
                                }
                            },
                        )
                    }
                })
            }
            // Opening for a top-up puts the packs above the plans; otherwise plans come first.
            if (focusTopup) { TopupSection(); PlanSection() } else { PlanSection(); TopupSection() }
        }
    }
}

/** 待支付订单只在下单后 [PaymentApi.PENDING_ORDER_TTL_MS] 内可继续支付；时间解析不了时保留。 */
internal fun isFresh(createdAt: String, now: Long = System.currentTimeMillis()): Boolean {
    // A timestamp that `Instant.parse` rejects returns true, so the order stays visible.
    val at = runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrNull() ?: return true
    // The check uses a strict less-than, so an order exactly TTL milliseconds old is already
    // hidden.
    return now - at < PaymentApi.PENDING_ORDER_TTL_MS
}

/** 重新拉订单列表（支付回来或取消订单后）；失败只提示，不清空已有列表。 */
internal suspend fun loadPaymentBundle(
    context: Context,
    loading: MutableState<Boolean>,
    orders: MutableState<List<PaymentApi.Order>>,
    notice: MutableState<String?>,
) {
    // This sets `loading` again, so a call from a button also raises the spinner flag until the
    // orders arrive.
    loading.value = true
    val list = withContext(Dispatchers.IO) { loadOrders() }
    // A null list keeps the previous orders and only sets the notice.
    if (list != null) orders.value = list else notice.value = "订单加载失败"
    // Runs after success or failure alike, so the flag never stays raised after a completed load.
    loading.value = false
}
