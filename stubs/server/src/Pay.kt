/*
 * Stand-in for the product's backend; the agent/model is NOT rebuilt. Plans, wallet, subscription,
 * orders and WeChat Native prepay. The plan catalog below is this stand-in's own price list; a quote is
 * computed from it (cycle months × monthly price × cycle discount, minus the value left on an active
 * subscription). Orders are stored and stay "pending": no route marks an order paid (there is no payment
 * provider here); cancel marks a pending one "canceled". The subscription and top-up credits are derived
 * from paid orders, so they appear only when code outside the routes (a test) marks an order paid. Credits are tokens: the wallet's available
 * credits (one credit = 10 000 tokens, as the app shows them) are the plan's monthly quota minus the tokens
 * the turns of this month used (usage rows, Chat.kt), plus paid top-ups;
 * the ClawHub daily use counts today's turns against the plan's daily turns.
 */
package vip.goldclaw.clawdesk.stubserver

import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime

private class Plan(val id: String, val name: String, val price: Double, val quota: Int, val concurrency: Int, val features: List<String>, val dailyTurns: Int)

private val PLANS = listOf(
    Plan("free", "免费版", 0.0, 10, 1, listOf("基础对话", "每月 10 万额度"), 20),
    Plan("pro", "专业版", 39.0, 200, 2, listOf("每月 200 万额度", "语音通话", "实时录音纪要"), 200),
    Plan("max", "旗舰版", 99.0, 600, 4, listOf("每月 600 万额度", "全部功能", "优先排队"), 1000),
)
private val TOPUPS = listOf(Triple("topup_s", 50, 9.9), Triple("topup_m", 200, 29.9), Triple("topup_l", 600, 79.9))
private val CYCLES = listOf(Triple("monthly", 1, 1.0), Triple("quarterly", 3, 0.95), Triple("half_yearly", 6, 0.9), Triple("yearly", 12, 0.8))

private fun money(v: Double) = Math.round(v * 100) / 100.0

private val CYCLE_MONTHS = CYCLES.associate { it.first to it.second.toLong() }

/**
 * The subscription, derived from the newest paid subscription order (an order becomes paid only by code
 * outside the routes, e.g. a test): active until paid_at + the cycle's months, then expired.
 */
private fun subscriptionOf(u: User): JSONObject? {
    val o = u.orders.values.filter { it.optString("order_type") == "subscription" && it.optString("status") == "paid" && !it.optBoolean("cleared") }
        .maxByOrNull { it.optString("paid_at").ifEmpty { it.optString("created_at") } } ?: return null
    val start = java.time.Instant.parse(o.optString("paid_at").ifEmpty { o.optString("created_at") })
    val ends = start.atZone(ZoneOffset.UTC).plusMonths(CYCLE_MONTHS[o.optString("billing_cycle")] ?: 1).toInstant()
    val plan = PLANS.firstOrNull { it.id == o.optString("plan_id") } ?: return null
    return JSONObject().put("plan_id", plan.id).put("plan_name", plan.name).put("order_id", o.getString("id"))
        .put("status", if (java.time.Instant.now() < ends) "active" else "expired").put("ends_at", ends.toString()).put("renewal_at", ends.toString())
}

/** Paid top-up orders: (credits, expires at) batches still valid. */
private fun topupBatches(u: User): List<Pair<Int, String>> = u.orders.values.filter { it.optString("order_type") == "topup" && it.optString("status") == "paid" }.mapNotNull { o ->
    val credits = TOPUPS.firstOrNull { it.first == o.optString("package_id") }?.second ?: return@mapNotNull null
    val exp = java.time.Instant.parse(o.optString("paid_at").ifEmpty { o.optString("created_at") }).plusSeconds(30L * 86400)
    if (exp < java.time.Instant.now()) null else credits to exp.toString()
}

private fun planOf(u: User): Plan = subscriptionOf(u)?.takeIf { it.optString("status") == "active" }
    ?.let { s -> PLANS.firstOrNull { it.id == s.optString("plan_id") } } ?: PLANS[0]

private fun monthStart(): String = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).toString()

internal fun StubServer.payRoutes() {
    on("GET", "/api/plans", auth = false) { _ ->
        JSONObject().put("plans", StubServer.arr(PLANS.map { p ->
            val o = JSONObject().put("id", p.id).put("name", p.name).put("price_amount", p.price).put("price_currency", "CNY")
                .put("features", StubServer.arr(p.features)).put("highlight", p.id == "pro")
                .put("monthly_credit_quota", p.quota).put("max_concurrency", p.concurrency)
            if (p.price > 0) CYCLES.drop(1).forEach { (c, m, d) -> o.put("${c}_price", money(p.price * m * d)) }
            o
        })).put("topup_packages", StubServer.arr(TOPUPS.map { (id, credits, amount) ->
            JSONObject().put("id", id).put("title", "$credits 万额度").put("credits", credits).put("amount", amount)
                .put("currency", "CNY").put("validity_days", 30)
        }))
    }
    on("GET", "/api/subscriptions/current") { req -> JSONObject().put("subscription", subscriptionOf(req.me) ?: JSONObject.NULL) }
    on("POST", "/api/subscriptions/current/cancel") { req ->
        val s = subscriptionOf(req.me) ?: throw ApiFail(404, "SUBSCRIPTION_NOT_FOUND", "没有订阅")
        if (s.optString("status") == "active") throw ApiFail(409, "SUBSCRIPTION_ACTIVE", "订阅仍在有效期内")
        req.me.orders[s.getString("order_id")]?.put("cleared", true); null
    }
    on("GET", "/api/wallet") { req ->
        val u = req.me; val plan = planOf(u); val batches = topupBatches(u)
        val used = u.usage.filter { it.optString("created_at") >= monthStart() }.sumOf { it.optInt("total_tokens") }
        val cycleEnd = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toString()
        JSONObject().put("wallet", JSONObject().put("available_credits", money((plan.quota - used / 10_000.0).coerceAtLeast(0.0) + batches.sumOf { it.first }))
            .put("credit_cycle_ends_at", cycleEnd).put("topup_credits", batches.sumOf { it.first })
            .put("topup_batches", StubServer.arr(batches.map { JSONObject().put("credits", it.first).put("expires_at", it.second) }))
            // ClawHub daily use: the turns of today against the plan's daily turns.
            .put("clawhub_daily_used", u.usage.count { it.optString("created_at") >= LocalDate.now(ZoneOffset.UTC).toString() })
            .put("clawhub_daily_quota", plan.dailyTurns))
    }
    on("GET", "/api/wallet/usage-requests") { req ->
        val u = req.me
        val days = when (req.q("range")) { "7d" -> 7L; "30d" -> 30L; else -> 0L }
        val from = LocalDate.now(ZoneOffset.UTC).minusDays(days).toString()
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        var rows = u.usage.filter { it.optString("created_at") >= from }.reversed()
        req.q("before")?.takeIf { it.isNotEmpty() }?.let { b -> rows = rows.dropWhile { it.optString("id") != b }.drop(1) }
        val page = rows.take(limit)
        val all = u.usage.filter { it.optString("created_at") >= from }
        JSONObject().put("items", StubServer.arr(page.map { JSONObject(it.toString()).apply { remove("task_id") } }))
            .put("next_before", if (rows.size > page.size) page.last().optString("id") else JSONObject.NULL)
            .put("summary", JSONObject().put("requests", all.size).put("input_tokens", all.sumOf { it.optInt("input_tokens") })
                .put("output_tokens", all.sumOf { it.optInt("output_tokens") }).put("total_tokens", all.sumOf { it.optInt("total_tokens") }))
    }

    fun quote(u: User, planId: String): JSONObject {
        val p = PLANS.firstOrNull { it.id == planId && it.price > 0 } ?: throw ApiFail(404, "PLAN_NOT_FOUND", "套餐不存在:$planId")
        val cur = subscriptionOf(u)?.takeIf { it.optString("status") == "active" }
        val remaining = cur?.let { s ->
            val cp = PLANS.firstOrNull { it.id == s.optString("plan_id") } ?: return@let 0.0
            val daysLeft = ((java.time.Instant.parse(s.optString("ends_at")).toEpochMilli() - System.currentTimeMillis()) / 86_400_000.0).coerceAtLeast(0.0)
            money(cp.price * daysLeft / 30)
        } ?: 0.0
        return JSONObject().put("remaining_value", remaining).put("commission_available", 0)
            .put("cycles", StubServer.arr(CYCLES.map { (c, m, d) ->
                val full = money(p.price * m * d); val ded = minOf(remaining, full)
                JSONObject().put("cycle", c).put("full_price", full).put("deduction", ded).put("commission_deduction", 0)
                    .put("final_amount", money(full - ded)).put("allowed", full - ded > 0)
            }))
    }
    on("GET", "/api/orders/subscription/quote") { req -> JSONObject().put("quote", quote(req.me, req.q("plan_id") ?: "")) }

    fun newOrder(u: User, type: String, subject: String, amount: Double, provider: String, extra: JSONObject.() -> Unit): JSONObject {
        if (provider != "wechat_pay") throw ApiFail(400, "PROVIDER_UNSUPPORTED", "不支持的支付方式:$provider")
        val o = JSONObject().put("id", nid("ord")).put("order_type", type).put("subject", subject).put("status", "pending")
            .put("amount", amount).put("provider", provider).put("created_at", StubServer.now())
        o.extra(); u.orders[o.getString("id")] = o
        return o
    }
    on("POST", "/api/orders/subscription") { req ->
        val u = req.me; val planId = req.need("plan_id"); val cycle = req.str("billing_cycle").ifEmpty { "monthly" }
        val c = quote(u, planId).getJSONArray("cycles").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.optString("cycle") == cycle } ?: throw ApiFail(400, "VALIDATION_ERROR", "周期不对:$cycle")
        if (!c.optBoolean("allowed")) throw ApiFail(409, "CYCLE_NOT_ALLOWED", "该周期无需支付")
        val plan = PLANS.first { it.id == planId }
        val o = newOrder(u, "subscription", "${plan.name}(${cycle})", c.getDouble("final_amount"), req.str("provider")) {
            put("plan_id", planId).put("billing_cycle", cycle)
        }
        JSONObject().put("order", o)
    }
    on("POST", "/api/orders/topup") { req ->
        val u = req.me; val id = req.need("package_id")
        val (_, credits, amount) = TOPUPS.firstOrNull { it.first == id } ?: throw ApiFail(404, "PACKAGE_NOT_FOUND", "充值包不存在:$id")
        JSONObject().put("order", newOrder(u, "topup", "充值 $credits 万额度", amount, req.str("provider")) { put("package_id", id) })
    }
    fun order(u: User, id: String) = u.orders[id] ?: throw ApiFail(404, "ORDER_NOT_FOUND", "订单不存在")
    on("POST", "/api/payments/wechat-native/prepay") { req ->
        val o = order(req.me, req.need("order_id"))
        if (o.optString("status") != "pending") throw ApiFail(409, "ORDER_NOT_PENDING", "订单已${o.optString("status")}")
        val expires = java.time.Instant.now().plusSeconds(15 * 60).toString()
        o.put("prepay_expires_at", expires)
        // Unlike WeChat Pay's Native API, where the code_url is issued by WeChat Pay for an order
        // placed with it, this stub builds the link itself from the order id and random hex, so
        // scanning it does not start a real payment.
        JSONObject().put("code_url", "weixin://wxpay/bizpayurl?pr=${o.getString("id")}-${StubServer.randomHex(4)}")
            .put("expires_at", expires).put("amount", o.getDouble("amount")).put("subject", o.optString("subject"))
    }
    on("GET", "/api/orders/{id}/status") { req ->
        val o = order(req.me, req.p("id"))
        JSONObject().put("status", o.optString("status")).put("order_type", o.optString("order_type"))
    }
    on("GET", "/api/orders") { req ->
        JSONObject().put("items", StubServer.arr(req.me.orders.values.reversed().map { o ->
            JSONObject().put("id", o.getString("id")).put("order_type", o.optString("order_type")).put("subject", o.optString("subject"))
                .put("status", o.optString("status")).put("amount", o.getDouble("amount")).put("provider", o.optString("provider"))
                .put("created_at", o.optString("created_at"))
        }))
    }
    on("POST", "/api/orders/{id}/cancel") { req ->
        val o = order(req.me, req.p("id"))
        if (o.optString("status") != "pending") throw ApiFail(409, "ORDER_NOT_PENDING", "订单已${o.optString("status")}")
        o.put("status", "canceled"); null
    }
}
