package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun SlowTurnHint(runningStartedAtMs: Long) {
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock once a second so the elapsed time in the hint keeps moving.
    LaunchedEffect(runningStartedAtMs) {
        // Ends only when the effect is cancelled: on leaving composition or when
        // runningStartedAtMs changes.
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(1000)
        }
    }
    // When slowTurnHintText returns null nothing is drawn, yet the clock effect keeps ticking
    // while this stays composed.
    val text = slowTurnHintText(nowMs - runningStartedAtMs) ?: return
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp
    )
}
