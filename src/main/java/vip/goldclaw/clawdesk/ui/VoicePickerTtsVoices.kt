package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

// ---- Data loaders ----

internal fun loadTtsVoices(): Result<Pair<List<Api.CallVoice>, String>> = runCatching { Api.ttsVoices() }
