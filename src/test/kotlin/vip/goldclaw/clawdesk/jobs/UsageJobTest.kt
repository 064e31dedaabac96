/*
 * Seeds one usage row on the server and checks that 计算资源 in Settings shows its request text and a
 * summary of one request.
 */
package vip.goldclaw.clawdesk.jobs

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.goldclaw.clawdesk.stubserver.StubServer

/** 计算资源 lists the account's usage rows from the stand-in with their summary. */
@RunWith(RobolectricTestRunner::class)
class UsageJobTest : JobTest() {
    /**
     * Unit as the block's last expression makes seed's result Unit.
     */
    override fun seed() = synchronized(server.lock) {
        user.usage += JSONObject().put("id", server.nid("usage")).put("created_at", StubServer.now())
            .put("request_text", "查一下明天的天气").put("input_tokens", 8).put("output_tokens", 40).put("total_tokens", 48)
        Unit
    }

    @Test fun usageRowsAreListed() {
        openSettings()
        tapRow("计算资源")
        waitForText("查一下明天的天气")
        // One seeded row gives a count of 1 in the summary.
        waitForText("1 次请求")
    }
}
