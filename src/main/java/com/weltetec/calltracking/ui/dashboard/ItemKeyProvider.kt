/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.weltetec.calltracking.ui.dashboard

private class ItemKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
