/*
 * Sends a message carrying a [[map:lat,lng|name|address]] line and waits for the location card by
 * its content description, then taps it. The launched intent must use the androidamap scheme, with
 * poiname 外滩 and a shifted latitude.
 */
package vip.goldclaw.clawdesk.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A reply holding a map line shows a location card (tiles offline: the info row alone) that opens the map app at GCJ-02 coordinates. */
@RunWith(RobolectricTestRunner::class)
class MapCardJobTest : JobTest() {
    @Test fun replyShowsAMapCard() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The map line gives latitude 31.2304, longitude 121.4737, name 外滩 and the address that
        // the card's description repeats.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("看看这里\n[[map:31.2304,121.4737|外滩|上海市黄浦区中山东一路]]")
        compose.onNodeWithContentDescription("发送").performClick()
        val card = "位置卡片,外滩,上海市黄浦区中山东一路"
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(card).fetchSemanticsNodes().isNotEmpty() }
        waitForText("导航")
        compose.onAllNodesWithContentDescription(card)[0].performClick()
        val open = shadowOf(compose.activity).nextStartedActivity
        val uri = open.data!!
        assertEquals("androidamap", uri.scheme)
        assertEquals("外滩", uri.getQueryParameter("poiname"))
        val lat = uri.getQueryParameter("lat")!!.toDouble()
        // The latitude must move 0.0005 to 0.01 degrees from 31.2304: an unchanged 31.2304 fails
        // as unconverted, and so does a shift over 0.01.
        check(kotlin.math.abs(lat - 31.2304) in 0.0005..0.01) { "not converted to GCJ-02: $lat" }
    }
}
