/*
 * Builds one Library at application startup, which other code can read but not reassign.
 */
package app.pelnotix.player

import android.app.Application

class PlayerApp : Application() {
    lateinit var library: Library
        private set

    override fun onCreate() {
        super.onCreate()
        library = Library(this)
    }
}
