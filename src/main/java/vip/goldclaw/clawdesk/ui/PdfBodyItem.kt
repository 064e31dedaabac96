/*
 * Renders the page at index of the document as a lazy item.
 */
package vip.goldclaw.clawdesk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PdfBodyItem(doc: PdfDoc, index: Int) {
    PdfPage(doc, index)
}
