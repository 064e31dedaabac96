/*
 * As an object, one stateless instance is shared by every caller.
 */
package vip.goldclaw.clawdesk.ui

// 默认 contentType：任何项都返回 null。
internal object FolderGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
