/*
 * Sets an optional skill on or off via Api, returning any thrown failure inside the Result instead
 * of throwing.
 */
package vip.goldclaw.clawdesk.ui

import vip.goldclaw.clawdesk.net.Api

fun runOptionalSkillToggle(key: String, enabled: Boolean): Result<Api.OptionalSkill> {
    return runCatching { Api.setOptionalSkill(key, enabled) }
}
