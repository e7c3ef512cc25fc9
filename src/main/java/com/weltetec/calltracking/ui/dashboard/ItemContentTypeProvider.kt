/*
 * Turns a per-item content-type function into an index lookup; the index must lie within items.
 */
package com.weltetec.calltracking.ui.dashboard

private class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
