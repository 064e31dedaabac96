package vip.goldclaw.clawdesk.update

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Has no default, so reading it without a provider throws.
 */
val LocalAppUpdater = staticCompositionLocalOf<AppUpdater> { error("AppUpdater not provided") }
