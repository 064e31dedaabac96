package vip.goldclaw.clawdesk.net

import java.io.IOException

// 任务回复流的终态检查，只有 succeeded 终态才算成功结束。
class TaskStreamCompletion {
    private var succeeded = false

    // 接收终态；succeeded 记为完成，其他值抛出 IOException。
    fun completed(status: String?) {
        // A null or failed status also throws, and succeeded stays false.
        if (status != "succeeded") throw IOException("回复流没有成功终态")
        succeeded = true
    }

    // 流结束时尚未收到 succeeded 终态则抛出 IOException。
    fun done() { if (!succeeded) throw IOException("回复流缺少任务终态") }
}
