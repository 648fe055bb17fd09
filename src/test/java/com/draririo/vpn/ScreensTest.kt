package com.draririo.vpn

import android.os.Looper
import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun setUp() = Host.freshStart()

    @Test
    fun everyScreenOpensWithItsViews() {
        val backend = Host.backend()
        Host.vpnService()
        val screens = listOf(LoadingActivity::class.java, MainActivity::class.java, MenuActivity::class.java,
            ServerListActivity::class.java, StartPlanActivity::class.java, PaywallActivity::class.java,
            Privacy::class.java, WebViewActivity::class.java)
        for (screen in screens) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            assertNotNull(screen.simpleName, activity.window.decorView.findViewById<View>(android.R.id.content))
        }
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
    }
}
