/*
 * Bundles a settings page's coroutine scope and state holders into a no-argument callback that
 * hands them all on when invoked.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import vip.goldclaw.clawdesk.net.Api

/**
 * It can be used wherever a () -> Unit is expected.
 */
internal class SettingsPagesLambda16(
    val scope: CoroutineScope,
    val codeState: MutableState<String>,
    val planState: PlanState,
    val countState: MutableIntState,
    val errorState: MutableState<String?>,
    val busyState: MutableState<Boolean>,
    val resultState: MutableState<String?>,
    val items: SnapshotStateList<Api.InstalledPlugin>,
    val nameState: MutableState<String>,
    val flagState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Every call passes the same captured objects, in this order, to
        // settingsPagesLambda16Body.
        settingsPagesLambda16Body(
            scope, codeState, planState, countState, errorState,
            busyState, resultState, items, nameState, flagState
        )
    }
}
