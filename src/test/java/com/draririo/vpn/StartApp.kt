package com.draririo.vpn

import android.os.Looper.getMainLooper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start command (README): runs the app as Android would, under Robolectric: MainApplication,
 * then the launcher LoadingActivity against the backend stand-in, stepped through the first launch
 * to the main screen, whose server it prints.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = Host.backend()
        val looper = shadowOf(getMainLooper())
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        looper.idle()
        loading.thread.join(10_000)
        looper.idleFor(Duration.ofSeconds(6))
        loading.findViewById<View>(R.id.accept).performClick()
        looper.idleFor(Duration.ofSeconds(8))
        loading.findViewById<View>(R.id.accept).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(loading).nextStartedActivity).setup().get()
        println("Main screen: server ${main.currentCountry.text}, host ${main.currentIP.text}")
        backend.stop()
    }
}
