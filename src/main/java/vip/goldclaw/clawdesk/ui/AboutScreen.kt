/*
 * Builds the about page: the brand mark, app name and build version, a group of link rows, and
 * then an AI model disclosure that comes from a background fetch. The fetch runs once when the
 * screen enters composition. Until it returns a value, only the static top part and the link rows
 * are shown. The disclosure part draws a model group only when the list has entries. The filing
 * number line is drawn on its own terms, so it can show even when there are no models.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.BuildConfig
import vip.goldclaw.clawdesk.R
import vip.goldclaw.clawdesk.net.Api

/** 关于：品牌、版本、官网与协议链接、AI 模型公示（备案号）。 */
@Composable
fun AboutScreen() {
    // All link rows share this handler. Each openUri call is wrapped in runCatching, so a link
    // that cannot be opened is dropped and nothing is thrown into the click handler.
    val uri = LocalUriHandler.current
    var disclosure by remember { mutableStateOf<Api.AiDisclosure?>(null) }
    // LaunchedEffect(Unit) runs once per entry into composition. The fetch runs on the IO
    // dispatcher, off the main thread. Writing the result into state triggers a recomposition that
    // draws the disclosure part.
    LaunchedEffect(Unit) { disclosure = withContext(Dispatchers.IO) { fetchAiDisclosure() } }

    // The page scrolls because a long model list can run past the screen height.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 32.dp)) {
        Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painterResource(R.drawable.brand_mark), contentDescription = null,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)),
            )
            Spacer(Modifier.height(12.dp))
            Text("钳多多", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text("版本 ${BuildConfig.VERSION_NAME}", color = ink3(), fontSize = 13.sp)
        }
        val primary = MaterialTheme.colorScheme.primary
        // A group with a null title. AboutLinkRow gets the theme's primary colour and the same URI
        // handler the other rows use.
        SettingsGroup(title = null, rows = listOf(
            { AboutLinkRow(primary, uri) },
            { SettingsRow(null, "用户协议", showArrow = true, onClick = { runCatching { uri.openUri("https://app.example/terms") } }) },
            { SettingsRow(null, "隐私政策", showArrow = true, onClick = { runCatching { uri.openUri("https://app.example/privacy") } }) },
        ))
        disclosure?.let { d ->
            if (d.models.isNotEmpty()) {
                // Each model becomes a row with vendor and model as the title, usage as the second
                // text and the filing number; a missing filing number becomes an empty string.
                SettingsGroup(title = "AI 模型公示", description = d.statement, rows = d.models.map { m ->
                    @Composable { SettingsRow(null, "${m.vendor} ${m.model}", m.usage, m.filingNumber.orEmpty()) }
                })
            }
            // This depends only on icpNumber being non-null, not on the model list. A disclosure
            // with no models can still show this line.
            d.icpNumber?.let { Text(it, color = ink3(), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(top = 16.dp).padding(horizontal = 32.dp)) }
        }
    }
}
