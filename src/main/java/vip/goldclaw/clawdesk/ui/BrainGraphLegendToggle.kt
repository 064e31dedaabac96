/*
 * Zero-argument click handler that calls onToggle with the string t it was built with.
 */
package vip.goldclaw.clawdesk.ui

internal class BrainGraphLegendToggle(private val onToggle: (String) -> Unit, private val t: String) : () -> Unit {
    override fun invoke() = onToggle(t)
}
