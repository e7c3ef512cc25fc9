/*
 * Key function that returns null for every item.
 */
package com.weltetec.calltracking.ui.dashboard

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
