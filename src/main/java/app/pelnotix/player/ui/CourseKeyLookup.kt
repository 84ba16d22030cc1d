/*
 * Turns an index into a key by applying key to the course at that index.
 */
package app.pelnotix.player.ui

import app.pelnotix.player.share.RemoteCourse

class CourseKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<RemoteCourse>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
