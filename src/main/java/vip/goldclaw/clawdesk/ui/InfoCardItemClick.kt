/*
 * Click callback that passes the id at the stored index of model.ids to onSelect.
 */
package vip.goldclaw.clawdesk.ui

private class InfoCardItemClick(
    private val onSelect: (String) -> Unit,
    private val model: BrainGraphModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(model.ids[index])
    }
}
