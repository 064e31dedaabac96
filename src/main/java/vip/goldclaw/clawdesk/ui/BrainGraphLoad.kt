package vip.goldclaw.clawdesk.ui

/** Fetches the graph, capturing any failure in the result. */
internal fun loadBrainGraph() = runCatching {
    // Any exception thrown here, cancellation included, becomes a failed Result.
    BrainGraphApi.graph()
}
