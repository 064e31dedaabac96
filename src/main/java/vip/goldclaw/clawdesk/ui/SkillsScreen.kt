/*
 * Loads the skill catalogue once, then shows a spinner, an error message, or a list with optional
 * skills first and the always-on bundled skills after them, grouped under category headings.
 * Optional skills can be switched on or off. The switch changes on screen at once, the request
 * runs on the IO dispatcher, and the row then takes the server's returned entry or goes back to
 * its old value. Screen state is held in remembered Compose state, which both the initial load and
 * each toggle write to.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 技能屏:只列技能名 + 触发描述(+ 可选技能的开关)。
 *
 * 可选技能的开关先在本地乐观更新,后台提交成功后换成返回的权威态,失败则回滚并提示。
 */
@Composable
fun SkillsScreen() {
    var skills by remember { mutableStateOf<List<Api.Skill>>(emptyList()) }
    var optional by remember { mutableStateOf<List<Api.OptionalSkill>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keys of optional skills whose toggle request is still running. Their rows are drawn as
    // toggling, and further taps on them are ignored until the request finishes.
    var pending by remember { mutableStateOf(setOf<String>()) }
    var toggleError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun toggle(key: String, enabled: Boolean) {
        if (key in pending) return
        // Saves the current value for rollback. An unknown key returns here, before any state or
        // request is touched.
        val before = optional.find { it.key == key }?.enabled ?: return
        // Optimistic update: the switch shows the new value before the server answers.
        optional = optional.map { if (it.key == key) it.copy(enabled = enabled) else it }
        pending = pending + key
        toggleError = null
        scope.launch {
            // The request runs off the main thread. The Result-style value it returns is handled
            // back in the composition scope, where state writes happen.
            withContext(Dispatchers.IO) { runOptionalSkillToggle(key, enabled) }
                .onSuccess { updated -> optional = optional.map { if (it.key == key) updated else it } }
                .onFailure { e ->
                    optional = optional.map { if (it.key == key) it.copy(enabled = before) else it }
                    // Only an ApiError's own message is shown. Any other failure gets the generic
                    // retry text.
                    toggleError = (e as? ApiError)?.message ?: "没切换成功,请稍后再试"
                }
            // Runs after both success and failure, so the key always leaves pending and the row
            // can be toggled again.
            pending = pending - key
        }
    }

    // The Unit key means the load runs only once, on first composition, not on recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadSkills() }
            .onSuccess {
                skills = it.bundled
                optional = it.optional
            }
            .onFailure { error = (it as? ApiError)?.message ?: "读不到技能清单" }
        // Cleared whether the load worked or failed, so the screen always leaves the spinner
        // state.
        loading = false
    }

    val colors = Claw.colors

    when {
        loading -> Box(
            Modifier
                .fillMaxSize()
                .padding(top = 40.dp),
            contentAlignment = Alignment.TopCenter,
        ) { ClawSpinner() }

        error != null -> Text(
            error!!,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
            color = badgeColor(),
            fontSize = 14.sp,
        )

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            // 可选技能放在最前。
            if (optional.isNotEmpty()) {
                item { OptionalSkillsHeader(colors) }
                // The "opt:" and "bundled:" prefixes keep list keys distinct even if the same
                // skill key appears in both lists.
                itemsIndexed(optional, key = { _, s -> "opt:" + s.key }) { _, s ->
                    SkillStrip(
                        title = s.name,
                        description = s.description,
                        enabled = s.enabled,
                        toggling = s.key in pending,
                        onToggle = { toggle(s.key, it) },
                    )
                }
                // The toggle error sits inside the optional block, so it shows only while at least
                // one optional skill exists.
                toggleError?.let { msg ->
                    item {
                        Text(
                            msg,
                            color = badgeColor(),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                        )
                    }
                }
            }

            // 常驻小技能:纯说明,不可关。
            if (skills.isEmpty()) {
                item { EmptyBundledItem(colors) }
            } else {
                item { BundledSkillsHeader(colors, skills, optional) }
                itemsIndexed(skills, key = { _, s -> "bundled:" + s.key }) { i, s ->
                    val prev = skills.getOrNull(i - 1)
                    // A heading is drawn only where the category changes from the previous item.
                    // For categories A, A, B, headings appear before index 0 and index 2. This
                    // assumes same-category skills arrive next to each other.
                    if (s.category.isNotEmpty() && (prev == null || prev.category != s.category)) {
                        Text(
                            s.category,
                            color = colors.subtextFor(),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(
                                top = if (i == 0) 0.dp else 12.dp,
                                bottom = 6.dp,
                                start = 4.dp,
                            ),
                        )
                    }
                    // Bundled skills always show as enabled and ignore taps.
                    SkillStrip(title = s.name, description = s.description, enabled = true, toggling = false, onToggle = {})
                }
            }

            item { Footer() }
        }
    }
}
