/*
 * Content-type function that ignores its item and always returns null.
 */
package com.weltetec.calltracking.recording

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
