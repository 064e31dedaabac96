/*
 * Orders tool steps by start time, earliest first.
 */
package vip.goldclaw.clawdesk

class ToolStepStartedAtComparator : Comparator<ToolStep> {
    /**
     * compareValues ranks a null start time before any non-null one.
     */
    override fun compare(a: ToolStep, b: ToolStep): Int = compareValues(a.startedAt, b.startedAt)
}
