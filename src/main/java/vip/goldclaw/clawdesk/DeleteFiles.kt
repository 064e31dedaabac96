/*
 * Deletes a batch of remote files one at a time. Each success or 404 drops the file from target
 * and clears its deleting flag. Afterwards the batch is cleared from the selection and any
 * failures are summarised into filesError.
 */
package vip.goldclaw.clawdesk

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

/**
 * 批量删除。逐个串行删；删完清这一批的选中 + 退多选；失败的汇总报一句；404=幂等成功。
 */
suspend fun deleteFiles(
    todo: List<Api.RemoteFile>,
    store: AppStore,
    generation: Int,
    target: SnapshotStateList<Api.RemoteFile>,
    total: Int,
    area: String,
) {
    val errs = mutableListOf<String>()
    // 取消或出错时也要清 deleting 和进度，否则残影转圈。
    try {
        for ((i, f) in todo.withIndex()) {
            // deleteFileError returns the exception instead of throwing, so one failure doesn't
            // stop the loop.
            val err = withContext(Dispatchers.IO) { deleteFileError(f, area) }
            // 身份已切换：不再改动旧列表
            if (generation != store.authGeneration) return
            if (err == null || (err is ApiError && err.status == 404)) {
                target.retainAll { it.id != f.id }
            } else errs.add("${f.name}:${(err as? ApiError)?.message ?: "删除失败"}")
            store.filesDeleting = store.filesDeleting - f.id
            // Progress is shown only for batches of more than one file; for example, the third of
            // five gives 3 to 5.
            if (total > 1) store.filesDeleteProgress = (i + 1) to total
        }
    } finally {
        store.filesDeleteProgress = null
        // 只清这一批正在删的，不动另外的项
        store.filesDeleting = store.filesDeleting - todo.map { it.id }.toSet()
    }
    // 这一批不论成败都从选中里清掉
    store.filesSelected = store.filesSelected - todo.map { it.id }.toSet()
    // 选中清空后退出多选
    if (store.filesSelecting && store.filesSelected.isEmpty()) store.setSelecting(false)
    // 不假成功：删失败不能把"没删掉"吞掉
    if (errs.isNotEmpty())
        // For example, four failures give the count 4 followed by only the first two messages.
        store.filesError = if (errs.size == 1) errs[0]
            else "有 ${errs.size} 个没删掉:" + errs.take(2).joinToString(";")
}
