/*
 * Holds observable plan state: load() fetches the current plan and the plan catalog in parallel,
 * and info joins them by planId. A failed plan fetch sets failed only when no plan has loaded yet,
 * and a failed catalog fetch leaves catalog unchanged.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import vip.goldclaw.clawdesk.net.Api

/** 套餐状态：当前套餐 + 套餐卡片目录。
 *  套餐加载不阻塞：套餐先到后目录追到（失败保持空）；首次失败置 [failed] 而非永转圈。 */
internal class PlanState {
    var plan by mutableStateOf<Api.Plan?>(null)
    var catalog by mutableStateOf<List<Api.PlanCatalogItem>>(emptyList())
    /** load 失败且此时尚无套餐数据。 */
    var failed by mutableStateOf(false)
    /** 有在用套餐（status == "active"）。 */
    val active get() = plan?.status == "active"
    /** 当前套餐在目录中的元数据；套餐未加载或目录无匹配 → null。 */
    val info: Api.PlanCatalogItem? get() = plan?.planId?.let { pid -> catalog.firstOrNull { it.id == pid } }

    /** 套餐与目录并行拉互不依赖；目录失败不弹错只保持原值。 */
    suspend fun load() = coroutineScope {
        val planReq = async(Dispatchers.IO) { runCatching { Api.plan() } }
        val catReq = async(Dispatchers.IO) { runCatching { Api.planCatalog() }.getOrNull() }
        val r = planReq.await()
        if (r.isSuccess) { plan = r.getOrNull(); failed = false }
        // For example, if the first load fails, plan stays null and failed becomes true; if a
        // refresh fails after a successful load, the old plan is kept and failed stays false.
        if (r.isFailure && plan == null) failed = true      // 仅首次失败置位；已有套餐数据时刷新失败保留旧快照
        catReq.await()?.let { catalog = it }
    }
}
