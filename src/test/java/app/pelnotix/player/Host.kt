package app.pelnotix.player

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.espresso.IdlingPolicies
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The host's part that Android does for the app under Robolectric: binds PlaybackService for the
 * media controller, launches MainActivity and runs the clocks in small steps.
 */
object Host {
    val app: PlayerApp get() = ApplicationProvider.getApplicationContext()

    var service: ServiceController<PlaybackService>? = null
        private set
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app from [intent] (a plain launch when null), with PlaybackService bound. */
    fun start(intent: Intent? = null): ActivityScenario<MainActivity> {
        // Compose's idle wait rarely spins for good here; fail soon so surefire's rerun takes over.
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE)
            .setClassName(app.packageName, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, PlaybackService::class.java), controller.get().onBind(bind))
        service = controller
        val launch = (intent ?: Intent()).setClass(app, MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(launch).also { scenario = it; run(200) }
    }

    /** Closes the activity and destroys the service (media3's session registry is static). */
    fun stop() {
        scenario?.close()
        service?.destroy()
        scenario = null
        service = null
    }

    /** Runs the app for [ms] of its time, in 10 ms steps, letting background threads finish. */
    fun run(ms: Long) {
        val main = shadowOf(Looper.getMainLooper())
        repeat((ms / 10).toInt()) {
            main.idleFor(Duration.ofMillis(10))
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }
                .forEach { shadowOf(it).idle() }
            main.idle()
            Thread.sleep(1)
        }
    }

    /** Runs the app until [done] holds, for at most [ms] of its time. */
    fun runUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done()) {
            if (left <= 0) return false
            run(20)
            left -= 20
        }
        return true
    }

    /** Copies a test resource into the app's cache, as a file another app would hand over. */
    fun resourceFile(name: String, as_: String = name): File =
        File(app.cacheDir, as_).also { f ->
            javaClass.classLoader!!.getResourceAsStream(name)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
        }
}
