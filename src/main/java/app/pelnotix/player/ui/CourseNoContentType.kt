/*
 * Content-type function that returns null for every value it receives.
 */
package app.pelnotix.player.ui

object CourseNoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
