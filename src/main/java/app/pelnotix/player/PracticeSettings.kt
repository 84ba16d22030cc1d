/*
 * Stores the practice mode and repeat count in the private "practice" shared preferences, falling
 * back to ALL and to 1.
 */
package app.pelnotix.player

import android.content.Context
import android.content.SharedPreferences

/** Persists the practice-mode configuration. */
class PracticeSettings(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("practice", Context.MODE_PRIVATE)

    var mode: PracticeMode
        get() = runCatching {
            // An unknown stored name makes valueOf throw, and runCatching turns that into ALL.
            PracticeMode.valueOf(prefs.getString("mode", PracticeMode.ALL.name)!!)
        }.getOrDefault(PracticeMode.ALL)
        set(value) {
            prefs.edit().putString("mode", value.name).apply()
        }

    /**
     * Clamped to 1..9 on both read and write, so 12 is stored as 9.
     */
    var repeat: Int
        get() = prefs.getInt("repeat", 1).coerceIn(1, 9)
        set(value) {
            prefs.edit().putInt("repeat", value.coerceIn(1, 9)).apply()
        }
}
