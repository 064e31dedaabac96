/*
 * Suspending AppStore extension that only delegates to syncAvatar after authentication.
 */
package vip.goldclaw.clawdesk

/** 认证完成后补拉头像。 */
internal suspend fun AppStore.afterAuthenticatedSyncAvatar() {
    syncAvatar()
}
