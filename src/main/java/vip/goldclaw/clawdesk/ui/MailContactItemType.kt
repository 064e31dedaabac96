/*
 * Index-only contentType lookup that gives every item the same null type.
 */
package vip.goldclaw.clawdesk.ui

/** 列表项 contentType：只访问对应元素，类型总为 null。 */
class MailContactItemType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
