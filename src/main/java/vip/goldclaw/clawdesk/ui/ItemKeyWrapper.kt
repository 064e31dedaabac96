/*
 * Generic index-to-key adapter: index i returns key(items[i]).
 */
package vip.goldclaw.clawdesk.ui

class ItemKeyWrapper<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
