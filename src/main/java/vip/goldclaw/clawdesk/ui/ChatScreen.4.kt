package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.net.Api

@Composable
private fun ProcessTimeline(
    snapshot: Api.ProcessSnapshot,
    replay: Boolean,
    completed: Boolean = false
) {
    // All process text uses this muted color so it reads as secondary to the reply.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // When completed is true, the replay flag is ignored and the finished-process layout is
        // used.
        val rows = if (completed) {
            LiveReplyLayout.completedProcessRows(snapshot.items)
        } else {
            LiveReplyLayout.replayRows(snapshot.items, replay)
        }
        rows.forEachIndexed { index, row ->
            when (row) {
                is LiveReplyLayout.TextRow -> Text(
                    row.text,
                    color = muted,
                    fontSize = 14.sp
                )
                is LiveReplyLayout.ToolRunRow -> {
                    // Expansion state is tied to the row's position in the list
                    key(index) {
                        // Starts collapsed on every new entry into composition. Because the
                        // surrounding key is the index, a row inserted above shifts this state
                        // onto a different tool run.
                        var expanded by remember { mutableStateOf(false) }
                        Row(
                            Modifier.clickable { expanded = !expanded },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                LiveReplyLayout.toolLine(row),
                                color = muted,
                                fontSize = 12.sp
                            )
                            // The leading spaces separate the toggle label from the tool text in
                            // the same row.
                            Text(
                                if (expanded) "  收起" else "  详情",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 12.sp
                            )
                        }
                        if (expanded) {
                            Column(
                                Modifier.padding(start = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                // Expanding lists every event in the run, formatted the same way
                                // as the summary line.
                                for (event in row.events) {
                                    Text(
                                        LiveReplyLayout.toolLine(event),
                                        color = muted,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
                else -> Text(
                    LiveReplyLayout.toolLine(row),
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
        // Either flag alone shows the notice, so a partial or possibly out-of-order history is
        // never shown without a warning.
        if (snapshot.truncated || !snapshot.orderComplete) {
            Text(
                "部分过程未保留完整",
                color = muted,
                fontSize = 12.sp
            )
        }
    }
}
