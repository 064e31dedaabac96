/*
 * Shows a scrollable notice on what user content is sent for AI processing, which five providers
 * receive it and for what, and how consent is withdrawn. A button under the text opens the full
 * privacy page.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

// 设置里的 AI 处理说明:会送出哪些内容、送给哪些服务商,以及怎样撤回。
@Composable
internal fun PrivacyNoticeContent(uriHandler: UriHandler) {
    // A Column does not scroll by itself, so verticalScroll keeps the long text reachable on short
    // screens or with large fonts.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "会送出哪些内容\n" +
                "聊天文字、通话语音、上传或分享的图片和文件、同一账号近期相关对话，以及检索出的长期记忆。\n\n" +
                "会送给谁\n深度求索 DeepSeek：文本理解与生成。\n" +
                "阿里云通义千问：长期记忆的语义检索。\n" +
                "稀宇科技 MiniMax：图像理解、图像生成与语音合成。\n" +
                "火山引擎豆包：实时语音对话与识别。\n" +
                "阶跃星辰 StepFun：文字与图片理解、任务与提醒处理、实时语音对话，以及请求所需的近期记录与记忆处理。\n\n" +
                "它们按我们的委托处理这些内容，我们要求其提供同等保护。\n\n" +
                "你可以随时撤回\n在官网设置的 AI 处理同意中可撤回，也可注销账号；撤回后不能继续 AI 对话，已有记录不受影响。",
        )
        // The link opens through the UriHandler the caller passes in, so the caller decides how
        // external pages are shown.
        TextButton(
            onClick = { uriHandler.openUri("https://vendor.example/privacy") },
        ) {
            Text("查看完整隐私说明后继续")
        }
    }
}
