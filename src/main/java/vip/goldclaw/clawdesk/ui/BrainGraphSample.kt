/*
 * Builds a fixed demo graph in memory. It has 22 typed nodes with strengths and 43 edges, each of
 * weight 1. There are 21 hub edges from "overview" to every other node, plus 22 hand-picked
 * semantic links. Every type string used is a key in BrainPageKind, so each node gets a known
 * label, rank and colour.
 */
package vip.goldclaw.clawdesk.ui

// 示例数据（纯 Kotlin，无 Wiki 依赖）。
internal object BrainGraphSample {

    fun make(): BrainGraphData {
        // Local shorthand for the Node constructor, with arguments in the order id, label, type,
        // strength.
        fun n(id: String, label: String, type: String, strength: Int) =
            BrainGraphData.Node(id, label, type, strength)

        // Ids here must match the edge endpoints below character for character. Strength runs from
        // 1 for the source summaries to 40 for the overview hub.
        val nodes = listOf(
            n("overview", "总览", "overview", 40),
            n("person-user", "我", "person", 30),
            n("person-zhang-san", "张三", "person", 12),
            n("person-anna", "Anna 李四", "person", 6),
            n("person-zhao", "赵六", "person", 4),
            n("project-mac-app", "钳多多 Mac App", "project", 18),
            n("project-second-brain", "第二大脑", "project", 22),
            n("project-jingfa", "示例集团私有化项目", "project", 9),
            n("org-jingfa", "示例集团", "org", 7),
            n("org-minsheng", "示例银行", "org", 3),
            n("topic-ai-toy", "AI 潮玩", "topic", 5),
            n("topic-wenzhou-eval", "温州非纸笔测评", "topic", 8),
            n("event-japan-trip", "日本行程 9 月", "event", 4),
            n("event-q2-review", "Q2 经营复盘", "event", 6),
            n("decision-iap", "iOS 付费走 Apple IAP", "decision", 3),
            n("decision-step-model", "普通聊天切 Step 3.7 Flash", "decision", 2),
            n("preference-address", "称呼与语气", "preference", 5),
            n("preference-food", "饮食偏好", "preference", 3),
            n("open-loops", "开放事项", "open_loops", 11),
            // 原始资料摘要
            n("source-restructure", "重整计划债权分组说明", "source", 1),
            n("source-health", "体检报告 2026", "source", 1),
            n("source-policy", "浙江 AI 补贴政策", "source", 1),
        )

        // 边按语义：人物→项目/机构，项目→决策，偏好挂主人，新闻关联主题。总览连所有（hub）。
        val pairs = listOf(
            "person-user" to "project-mac-app",
            "person-user" to "project-second-brain",
            "person-user" to "preference-address",
            "person-user" to "preference-food",
            "person-user" to "event-japan-trip",
            "person-user" to "source-health",
            "project-jingfa" to "org-jingfa",
            "project-jingfa" to "person-zhang-san",
            "person-zhang-san" to "org-jingfa",
            "project-second-brain" to "decision-step-model",
            "project-mac-app" to "decision-iap",
            "project-mac-app" to "open-loops",
            "person-anna" to "topic-ai-toy",
            "topic-ai-toy" to "project-mac-app",
            "event-q2-review" to "project-jingfa",
            "org-minsheng" to "person-user",
            "person-zhao" to "source-restructure",
            "source-restructure" to "org-jingfa",
            "topic-wenzhou-eval" to "person-zhang-san",
            "source-policy" to "topic-ai-toy",
            "open-loops" to "event-q2-review",
            "open-loops" to "org-minsheng",
        )

        // Node ids are read back through pageId. Filtering out "overview" avoids a self-loop,
        // which leaves 21 hub edges. The 22 pairs follow in list order, for 43 edges in total.
        val edges = nodes.filter { it.pageId != "overview" }.map {
            BrainGraphData.Edge("overview", it.pageId, 1)
        } + pairs.map { BrainGraphData.Edge(it.first, it.second, 1) }

        // Nodes and edges are passed in the same order they were built above.
        return BrainGraphData(nodes, edges)
    }
}
