/*
 * Orders node ids by m.degree, highest first, by passing b before a to compareValues; equal
 * degrees compare as zero.
 */
package vip.goldclaw.clawdesk.ui

import java.util.Comparator

// 按节点的度降序排列
internal class BrainGraphDegreeComparator(private val m: BrainGraphModel) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        return kotlin.comparisons.compareValues(degreeOf(b), degreeOf(a))
    }
    private fun degreeOf(id: Int): Int {
    return m.degree[id]
}
}
