package com.draririo.vpn

import android.os.Looper
import android.view.View
import com.google.firebase.FirebaseApp
import com.crowdin.platform.Crowdin
import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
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
    fun appStartSetsUpItsServicesAndContext() {
        assertSame(Host.app, MainApplication.context)
        assertEquals("YOUR_CROWDIN_DISTRIBUTION_HASH", Crowdin.config?.distributionHash)
        assertSame(Host.app, FirebaseApp.getInstance().applicationContext)
        assertTrue(Purchases.debugLogsEnabled)
        assertNotNull(Purchases.sharedInstance)
    }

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
