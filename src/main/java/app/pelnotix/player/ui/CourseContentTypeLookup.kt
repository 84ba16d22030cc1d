/*
 * Turns an index into a content type by passing the course at that index to contentType.
 */
package app.pelnotix.player.ui

import app.pelnotix.player.share.RemoteCourse

class CourseContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<RemoteCourse>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
