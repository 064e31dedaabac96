package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 充值/订阅套餐 → 开通 creates an order whose QR page stays unpaid until the test marks it paid;
 * Back on that page returns to the plans page.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobTest : JobTest() {
    @Test fun planOrderShowsQrUnpaidThenPaid() {
        openSettings()
        tapRow("充值/订阅套餐")
        waitForText("开通")
        compose.onAllNodesWithText("开通")[0].performScrollTo().performClick()
        waitForText("打开微信", ms = 20_000)
        val order = synchronized(server.lock) { user.orders.values.single() }
        assertEquals("subscription", order.getString("order_type"))
        assertEquals("pending", synchronized(server.lock) { order.getString("status") })
        assertTrue(compose.onAllNodesWithText("支付成功").fetchSemanticsNodes().isEmpty())
        // Back on the pay page returns to the plans page, which lists the order as pending; 去支付 reopens it.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("去支付")
        compose.onAllNodesWithText("去支付")[0].performScrollTo().performClick()
        waitForText("打开微信", ms = 20_000)
        // Only the test marks the order paid; the page learns it from its status poll.
        synchronized(server.lock) { server.user(phone)!!.orders[order.getString("id")]!!.put("status", "paid") }
        waitForText("支付成功", ms = 20_000)
    }
}
