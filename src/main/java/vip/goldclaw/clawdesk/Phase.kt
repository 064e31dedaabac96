/*
 * Enumerates three top-level states: loading, login, and the main app.
 */
package vip.goldclaw.clawdesk

enum class Phase {
  Loading,
  Login,
  App,
}
