package vip.goldclaw.clawdesk.ui

/** One list item: its indent, whether it is ordered, its number, its text and its check state. */
private data class RawItem(
  val indent: Int,
  val ordered: Boolean,
  val number: Int,
  val text: String,
  val checked: Boolean?, // null unless a task item
)
