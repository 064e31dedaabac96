/*
 * Wraps the backend's plan, subscription, wallet, quote, order and WeChat Native prepay endpoints,
 * and turns each JSON reply into immutable data classes. Every call goes through Api.request, and
 * the parsing helpers s, sOrNull and num turn missing or null fields into "", null or 0.0 instead
 * of throwing. A purchase runs catalog, then quote for a plan, then createSubscriptionOrder or
 * createTopupOrder, then nativePrepay with the returned order id to get code_url for a QR code,
 * then orderStatus to check the result. The object keeps no mutable state between calls.
 */
package vip.goldclaw.clawdesk.net

import org.json.JSONArray
import org.json.JSONObject

/** 订阅/充值/订单与微信 Native 收银台。纯 JSON,UI 无关。 */
object PaymentApi {

    /**
     * 24 * 60 * 60 * 1000 gives 86,400,000 ms.
     */
    const val PENDING_ORDER_TTL_MS = 24 * 60 * 60 * 1000L   // 24h

    // 订阅周期: code 为后端取值, label 为展示文案, months 为月数
    enum class Cycle(val code: String, val label: String, val months: Int) {
        Monthly("monthly", "月付", 1), Quarterly("quarterly", "季付", 3),
        HalfYearly("half_yearly", "半年付", 6), Yearly("yearly", "年付", 12);
        /**
         * Returns null for an unknown code, so quote drops any cycle the enum lacks instead of
         * failing.
         */
        companion object { fun of(code: String) = entries.firstOrNull { it.code == code } }
    }

    data class SalePlan(
        val id: String, val name: String, val monthlyPrice: Double, val currency: String,
        val cyclePrices: Map<Cycle, Double>,                 // 月付恒有, 其余仅后端配置的周期
        val features: List<String>, val highlight: Boolean,
        val monthlyQuota: Double?, val trialDays: Int?,
    ) { val isFree get() = id == "free" || monthlyPrice <= 0 }

    data class TopupPackage(
        val id: String, val title: String, val credits: Double,
        val amount: Double, val currency: String, val validityDays: Int,
    )

    data class Catalog(val plans: List<SalePlan>, val topups: List<TopupPackage>)

    data class CurrentSub(val planId: String, val planName: String, val status: String, val endsAt: String?)

    data class TopupBalance(val credits: Double, val nearestExpiry: String?)

    data class CycleQuote(
        val cycle: Cycle, val fullPrice: Double, val deduction: Double,
        val commissionDeduction: Double, val finalAmount: Double, val allowed: Boolean,
    )

    data class Quote(val remainingValue: Double, val commissionAvailable: Double, val cycles: Map<Cycle, CycleQuote>)

    data class CreatedOrder(val id: String, val amount: Double)

    data class NativePrepay(val codeUrl: String, val expiresAt: String?, val amount: Double, val subject: String)

    data class OrderState(val status: String, val orderType: String)

    data class Order(
        val id: String, val orderType: String, val subject: String, val status: String,
        val amount: Double, val provider: String, val createdAt: String,
    )

    /**
     * Checks isNull before optString, so a JSON null gives "" and not the text optString would
     * render for it.
     */
    private fun JSONObject.s(key: String): String =
        if (!has(key) || isNull(key)) "" else optString(key)

    /**
     * An empty value is treated the same as an absent one.
     */
    private fun JSONObject.sOrNull(key: String): String? = s(key).ifEmpty { null }

    /**
     * Accepts numbers and numeric text. It returns null for absent, null or unparseable values, so
     * each caller picks its own default with ?:.
     */
    private fun JSONObject.num(key: String): Double? = when {
        !has(key) || isNull(key) -> null
        optDouble(key).let { !it.isNaN() } -> optDouble(key)
        else -> s(key).toDoubleOrNull()
    }

    fun catalog(): Catalog {
        val data = Api.request("GET", "/api/plans", timeoutSeconds = 15)
        val plans = buildList {
            // A missing array is parsed as empty, so the catalog never fails on it.
            val arr = data.optJSONArray("plans") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i)?.let { o ->
                    val prices = buildMap {
                        // Monthly is always present (0.0 if unpriced). Other cycles are added only
                        // when the backend sends a price, so cyclePrices.keys tells which cycles
                        // can be offered.
                        put(Cycle.Monthly, o.num("price_amount") ?: 0.0)
                        o.num("quarterly_price")?.let { put(Cycle.Quarterly, it) }
                        o.num("half_yearly_price")?.let { put(Cycle.HalfYearly, it) }
                        o.num("yearly_price")?.let { put(Cycle.Yearly, it) }
                    }
                    SalePlan(
                        id = o.s("id"), name = o.s("name"),
                        monthlyPrice = o.num("price_amount") ?: 0.0,
                        currency = o.s("price_currency").ifEmpty { "CNY" },
                        cyclePrices = prices,
                        features = (o.optJSONArray("features") ?: JSONArray()).let { fa ->
                            (0 until fa.length()).mapNotNull {
                                // Drops blank entries and the literal text "null", which optString
                                // produces for JSON null array items.
                                fa.optString(it).takeIf { s -> s.isNotBlank() && s != "null" }
                            }
                        },
                        highlight = o.optBoolean("highlight"),
                        monthlyQuota = o.num("monthly_credit_quota"),
                        trialDays = o.takeIf { it.has("trial_period_days") && !it.isNull("trial_period_days") }
                            ?.optInt("trial_period_days")?.takeIf { it > 0 },
                    )
                }
                // Array entries that are not objects are skipped silently.
                if (p != null) add(p)
            }
        }
        val topups = buildList {
            val arr = data.optJSONArray("topup_packages") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i)?.let { o ->
                    TopupPackage(
                        id = o.s("id"), title = o.s("title"),
                        credits = o.num("credits") ?: 0.0, amount = o.num("amount") ?: 0.0,
                        currency = o.s("currency").ifEmpty { "CNY" },
                        validityDays = o.optInt("validity_days", 30),
                    )
                }
                if (p != null) add(p)
            }
        }
        return Catalog(plans, topups)
    }

    // 未订阅返回 null; endsAt 优先 renewal_at, 缺省用 ends_at
    fun currentSubscription(): CurrentSub? {
        val sub = Api.request("GET", "/api/subscriptions/current")
            .optJSONObject("subscription") ?: return null
        return CurrentSub(
            planId = sub.s("plan_id"), planName = sub.s("plan_name"), status = sub.s("status"),
            endsAt = sub.sOrNull("renewal_at") ?: sub.sOrNull("ends_at"),
        )
    }

    // nearestExpiry 取各充值批次中最小的 expires_at
    fun topupBalance(): TopupBalance {
        val wallet = Api.request("GET", "/api/wallet").optJSONObject("wallet")
            ?: return TopupBalance(0.0, null)
        val nearest = (wallet.optJSONArray("topup_batches") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.sOrNull("expires_at") }.minOrNull()
        }
        return TopupBalance(wallet.num("topup_credits") ?: 0.0, nearest)
    }

    fun quote(planId: String): Quote {
        val q = Api.request(
            "GET", "/api/orders/subscription/quote?plan_id=${Api.encodePathSegment(planId)}",
        ).optJSONObject("quote") ?: JSONObject()
        val arr = q.optJSONArray("cycles") ?: JSONArray()
        val cycles = buildMap {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i)?.let { o ->
                    Cycle.of(o.s("cycle"))?.let { cycle ->
                        cycle to CycleQuote(
                            cycle = cycle, fullPrice = o.num("full_price") ?: 0.0,
                            deduction = o.num("deduction") ?: 0.0,
                            commissionDeduction = o.num("commission_deduction") ?: 0.0,
                            finalAmount = o.num("final_amount") ?: o.num("amount") ?: 0.0,
                            allowed = o.optBoolean("allowed", true),
                        )
                    }
                }
                // If the backend lists the same cycle twice, the later entry replaces the earlier
                // one.
                if (item != null) put(item.first, item.second)
            }
        }
        return Quote(
            remainingValue = q.num("remaining_value") ?: 0.0,
            commissionAvailable = q.num("commission_available") ?: 0.0,
            cycles = cycles,
        )
    }

    private fun parseCreated(data: JSONObject): CreatedOrder {
        // Status 0 with BAD_RESPONSE marks a reply that had no order object, not an HTTP failure.
        val order = data.optJSONObject("order") ?: throw ApiError(0, "BAD_RESPONSE", "下单失败,请稍后重试")
        // A missing id becomes "", so callers get an empty id rather than an exception.
        return CreatedOrder(id = order.s("id"), amount = order.num("amount") ?: 0.0)
    }

    /**
     * The provider is always wechat_pay, matching the Native prepay step that follows.
     */
    fun createSubscriptionOrder(planId: String, cycle: Cycle): CreatedOrder = parseCreated(
        Api.request(
            "POST", "/api/orders/subscription",
            JSONObject().put("plan_id", planId).put("provider", "wechat_pay")
                .put("billing_cycle", cycle.code),
            timeoutSeconds = 20,
        ),
    )

    /**
     * Same flow as a subscription order, but with no billing cycle; the package decides the price.
     */
    fun createTopupOrder(packageId: String): CreatedOrder = parseCreated(
        Api.request(
            "POST", "/api/orders/topup",
            JSONObject().put("package_id", packageId).put("provider", "wechat_pay"),
            timeoutSeconds = 20,
        ),
    )

    fun nativePrepay(orderId: String): NativePrepay {
        val nat = Api.request(
            "POST", "/api/payments/wechat-native/prepay",
            JSONObject().put("order_id", orderId), timeoutSeconds = 20,
        )
        // Without code_url there is nothing to show as a QR code, so an empty value is raised as
        // an error here rather than returned.
        val codeUrl = nat.s("code_url")
        if (codeUrl.isEmpty()) throw ApiError(0, "BAD_RESPONSE", "没拿到支付二维码,请稍后重试")
        return NativePrepay(codeUrl, nat.sOrNull("expires_at"), nat.num("amount") ?: 0.0, nat.s("subject"))
    }

    /**
     * Status and order_type are returned as raw strings, with "" when missing; deciding which
     * status counts as paid is left to the caller.
     */
    fun orderStatus(orderId: String): OrderState {
        val o = Api.request(
            "GET", "/api/orders/${Api.encodePathSegment(orderId)}/status", timeoutSeconds = 10,
        )
        return OrderState(status = o.s("status"), orderType = o.s("order_type"))
    }

    fun orders(): List<Order> {
        // Order rows are read from the items array; a missing array gives an empty list.
        val arr = Api.request("GET", "/api/orders", timeoutSeconds = 15).optJSONArray("items")
            ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                Order(
                    o.s("id"), o.s("order_type"), o.s("subject"), o.s("status"),
                    o.num("amount") ?: 0.0, o.s("provider"), o.s("created_at"),
                )
            }
        }
    }

    /**
     * The reply body is ignored, so failures surface only through what Api.request throws.
     */
    fun cancelOrder(orderId: String) {
        Api.request(
            "POST", "/api/orders/${Api.encodePathSegment(orderId)}/cancel",
            JSONObject(), timeoutSeconds = 20,
        )
    }

    /**
     * Sends an empty JSON body and ignores the reply, as cancelOrder does.
     */
    fun cancelExpiredSubscription() {
        Api.request("POST", "/api/subscriptions/current/cancel", JSONObject(), timeoutSeconds = 15)
    }
}
