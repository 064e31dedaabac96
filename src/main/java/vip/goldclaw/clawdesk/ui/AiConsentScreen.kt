/*
 * Renders the full-screen gate where the user must accept third-party AI processing before going
 * on. All state is read from AppStore, and each action calls back into it. While the store is
 * checking consent with no error, only a brand mark and spinner show. Otherwise a scrolling
 * explanation sits above a pinned footer whose main button retries the check, opens a download
 * page for a newer build, or grants consent. Declining opens a bottom sheet that either logs out
 * or slides in an account-deletion overlay, both driven by two local flags.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.goldclaw.clawdesk.AiConsent
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.R

/**
 * AI 第三方处理告知同意的全屏页:说明会送出哪些内容、送给谁,同意后才能继续;
 * 不同意可以退出登录,或注销账号并删除数据。
 */
@Composable
fun AiConsentScreen(store: AppStore) {
    // True while the decline bottom sheet is shown. Only the footer's decline text sets it, and
    // every sheet action clears it.
    var showDecline by remember { mutableStateOf(false) }
    // Drives the deletion overlay. It becomes true only after the sheet closes via its delete
    // action, and DeleteAccountFlow clears it through onClose.
    var showDeleteFlow by remember { mutableStateOf(false) }

    // 强制告知同意,不给返回出口(反悔走"不同意"→登出/注销,不是 back)。
    BackHandler(enabled = true) {}

    // The root is a Box so the AnimatedVisibility overlay declared after the content draws on top
    // of both the spinner and the consent layouts.
    Box(Modifier.fillMaxSize().background(authGround()), contentAlignment = Alignment.TopStart) {
        // 检查中且无错误时:全屏 brand_mark + 转圈
        if (store.consentChecking && store.consentError == null) {
            // This branch needs both conditions. If a check is retried while consentError is still
            // set, the else branch stays visible and the footer's retry button shows its own
            // loading state instead of this spinner.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painterResource(R.drawable.brand_mark),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)),
                )
                // Fixed 20dp gap between the 64dp mark and the 22dp spinner. The column centres
                // the pair vertically.
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(
                    Modifier.size(22.dp), color = authInk3(), strokeWidth = 2.dp,
                )
            }
        } else {
            // safeDrawingPadding keeps the footer clear of system bars and the keyboard.
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // weight(1f) gives this column all height left after the footer is measured. Long
                // content therefore scrolls inside it instead of pushing the footer off screen.
                Column(
                    Modifier.weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 22.dp),
                ) { ConsentContent(store) }
                // The footer only raises the flag. The sheet itself is composed at the end of
                // AiConsentScreen.
                ConsentFooter(store, onDecline = { showDecline = true })
            }
        }

        // 注销流程覆盖层,叠在告知同意/错误态之上
        AnimatedVisibility(
            visible = showDeleteFlow,
            enter = androidx.compose.animation.slideInVertically(
                animationSpec = androidx.compose.animation.core.tween(300),
            ) { it } +
                androidx.compose.animation.fadeIn(
                    animationSpec = androidx.compose.animation.core.tween(200),
                ),
            exit = androidx.compose.animation.slideOutVertically(
                animationSpec = androidx.compose.animation.core.tween(260),
            ) { it } +
                androidx.compose.animation.fadeOut(
                    animationSpec = androidx.compose.animation.core.tween(200),
                ),
        ) { DeleteAccountFlow(store, onClose = { showDeleteFlow = false }) }
    }

    // Each callback clears showDecline first, so the sheet closes before logout runs or before the
    // deletion overlay starts sliding in.
    if (showDecline) {
        DeclineSheet(
            onDismiss = { showDecline = false },
            onLogout = { showDecline = false; store.logout() },
            onDelete = { showDecline = false; showDeleteFlow = true },
        )
    }
}

// -- 告知内容 -----------------------------------------------------------------

internal fun AiConsent.DataKind.icon(): ImageVector = when (this) {
    // The when has no else branch, so a new DataKind must get a branch here or this expression
    // will not compile.
    AiConsent.DataKind.Chat -> Icons.Outlined.ChatBubbleOutline
    AiConsent.DataKind.Files -> Icons.Outlined.Image
    AiConsent.DataKind.History -> Icons.Outlined.History
    AiConsent.DataKind.Memory -> Icons.Outlined.Psychology
}

/**
 * Builds the scrolling body: a header whose wording depends on prior consent, then three
 * ConsentSection cards listing data kinds, recipients and how to back out.
 */
@Composable
private fun ConsentContent(store: AppStore) {
    Column(Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Column(Modifier.padding(top = 36.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Image(
                painterResource(R.drawable.brand_mark),
                contentDescription = null,
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)),
            )
            // 已同意过旧版本时换成更新说明的口径
            val isUpdate = store.aiConsentVersion != null
            // isUpdate is true when aiConsentVersion is non-null, meaning some earlier version was
            // accepted. It then picks the update title and text. A null version gives the
            // first-time wording.
            Text(
                if (isUpdate) "AI 处理说明已更新" else "在开始之前",
                color = authInk(), fontSize = 26.sp, fontWeight = FontWeight.Bold,
            )
            Text(
                if (isUpdate)
                    "本次新增阶跃星辰 StepFun 处理文字、图片、任务与提醒,并在请求需要时使用近期对话和记忆。请阅读更新后的说明并确认。"
                else
                    "钳多多要把你交办的内容,交给第三方人工智能服务来处理。这件事需要你先同意。",
                color = authInk2(), fontSize = 15.sp,
            )
        }

        ConsentSection("会送出哪些内容") {
            // List order follows the enum declaration order, which dataItems follows too.
            AiConsent.dataItems.forEach { (kind, caption) ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The icon is decorative, so it has no content description. The caption next
                    // to it carries the meaning.
                    Icon(kind.icon(), null, Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary)
                    Text(caption, color = authInk2(), fontSize = 13.sp)
                }
            }
        }
        ConsentSection("会送给谁") {
            // Each vendor adds two Texts, name then purpose. The section's 8dp spacing therefore
            // falls between them as well as between vendors.
            AiConsent.vendors.forEach { (name, purpose) ->
                Text(name, color = authInk(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(purpose, color = authInk2(), fontSize = 13.sp)
            }
        }
        ConsentSection("你可以随时反悔") {
            Text(
                "不同意就无法使用 AI 对话；可以退出登录，也可以直接注销账号并删除你的数据。",
                color = authInk2(), fontSize = 13.sp,
            )
        }
    }
}

/**
 * Card wrapper that puts a small muted title above any column content. The caller's lambda runs in
 * the card's ColumnScope and inherits its 8dp spacing.
 */
@Composable
private fun ConsentSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill takes the rounded shape. The padding after
    // background is inner padding.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(authFill()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = authInk3(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

// -- 底部按钮 + 状态 ----------------------------------------------------------

@Composable
private fun ConsentFooter(store: AppStore, onDecline: () -> Unit) {
    // Sticky bottom area holding the policy link, an error line, one main button, and the decline
    // entry.
    val uriHandler = LocalUriHandler.current
    // Read once so both the grant button's spinner and the decline lockout follow the same submit
    // state.
    val submitting = store.consentSubmitting
    Column(
        Modifier.fillMaxWidth().background(authGround())
            .padding(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 隐私政策链接
        Row(
            Modifier.clip(RoundedCornerShape(8.dp))
                .clickable { uriHandler.openUri("https://app.example/privacy") }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row around this text is clipped before clickable, so its press ripple stays
            // inside the rounded corners.
            Text(
                "阅读完整隐私政策", color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(3.dp))
            Icon(Icons.Outlined.NorthEast, null, Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.primary)
        }

        // 错误提示 —— consentError 优先
        val err = store.consentError ?: store.consentGrantError
        // With consentError null and consentGrantError set, the grant failure shows above a normal
        // grant button. With both set, only consentError shows.
        if (err != null) {
            Text(err, color = badgeColor(), fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        when {
            // Branch order matters: a failed check always offers retry, even if an update is also
            // flagged. An update-needed state hides the grant button entirely, so consent can't be
            // granted from an outdated build.
            store.consentError != null ->
                AuthPrimaryButton("重试", loading = store.consentChecking) {
                    store.refreshAiConsent()
                }
            // consentNeedsUpdate is only consulted once consentError is null.
            store.consentNeedsUpdate ->
                AuthPrimaryButton("去官网下载新版") {
                    uriHandler.openUri("https://app.example/android")
                }
            else ->
                AuthPrimaryButton("同意并继续", loading = submitting) {
                    store.grantAiConsent()
                }
        }

        // Decline is disabled while a grant is in flight, so the sheet can't open mid-submit. It
        // stays enabled in the retry and update states.
        Text(
            "不同意",
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(enabled = !submitting, onClick = onDecline)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = authInk3(), fontSize = 15.sp,
        )

        Text(
            "不同意就无法使用 AI 对话;可以退出登录,也可以直接注销账号。",
            color = authInk3(), fontSize = 11.sp, textAlign = TextAlign.Center,
        )
    }
}

// -- 反悔半屏 -----------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeclineSheet(
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    onDelete: () -> Unit,
) {
    // Swiping the sheet away or tapping the scrim calls onDismiss, the same path as the
    // keep-reading action below.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
        ) {
            Text(
                "不同意就没法使用 AI 对话。你可以先退出登录,想清楚了再回来;也可以直接注销账号,我们会删掉你的全部数据。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                color = authInk2(), fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(authFill()),
            ) {
                // Logout and delete share one rounded group split by a divider. The delete label
                // uses badgeColor, the same colour as the footer errors.
                SheetAction("退出登录", MaterialTheme.colorScheme.primary, onLogout)
                HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                SheetAction("注销账号并删除数据", badgeColor(), onDelete)
            }
            Spacer(Modifier.height(10.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(authFill()),
            ) {
                // The cancel action sits in its own group and is the only semibold label.
                SheetAction("再看看", MaterialTheme.colorScheme.primary, onDismiss, semibold = true)
            }
        }
    }
}

/**
 * Full-width 56dp row, so the whole strip is the tap target and the label is centred in it.
 */
@Composable
private fun SheetAction(text: String, color: Color, onClick: () -> Unit, semibold: Boolean = false) {
    Box(
        Modifier.fillMaxWidth().height(56.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text, color = color, fontSize = 17.sp,
            fontWeight = if (semibold) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
