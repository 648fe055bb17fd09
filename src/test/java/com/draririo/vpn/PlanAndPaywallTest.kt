package com.draririo.vpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.view.View.MeasureSpec
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.StoreProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlanAndPaywallTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        Host.freshStart()
        backend = Host.backend()
    }

    @After
    fun tearDown() = backend.stop()

    private fun idle() = shadowOf(getMainLooper()).idle()
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(Host.app, type)).setup().get().also { idle() }
    private fun assertOpens(activity: Activity, type: Class<*>, url: String? = null): Intent =
        shadowOf(activity).nextStartedActivity.also {
            assertEquals(type.name, it.component?.className)
            if (url != null) assertEquals(url, it.getStringExtra("url"))
        }
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun resId(row: View, id: Int) = shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId
    private fun subscribed() = Host.prefs.getBoolean("subscribed", false) && CurrentServerInfo.getsubscribed
    private fun japan() = CurrentServerInfo.setCurrentServer(Bundle().apply {
        putString("name", "Japan"); putString("host", "jp1.vpn.example"); putString("country", "JP")
    })
    private fun paywallRows(activity: PaywallActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.paywall_list)
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun adapterRows(vararg products: StoreProduct): List<View> {
        val adapter = PaywallAdapter(Offering("o", products.map { Package(it.sku, it) }), Host.app) {}
        val parent = FrameLayout(Host.app)
        return (0 until adapter.itemCount).map { i ->
            adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) }.view
        }
    }
    private fun assertPrice(currency: String, value: Double, shown: String) {
        assertEquals(currency, shown.substringBefore(' '))
        assertEquals(value, shown.substringAfter(' ').toDouble(), 0.006)
    }

    @Test
    fun planIntroSlidesThreePagesWithIndicators() {
        val activity = open(StartPlanActivity::class.java)
        val pager = activity.findViewById<ViewPager>(R.id.viewPagerMain)
        val pages = (0 until pager.adapter!!.count).map { pager.adapter!!.instantiateItem(pager, it) as View }
        assertEquals(listOf("Unlimited speed", "Full anonymity", "Safe connection"), pages.map { text(it, R.id.label) })
        assertEquals(listOf("Open access to fast servers all over the world.", "We hide your IP address and location from prying eyes.",
            "All your traffic is encrypted end to end."), pages.map { text(it, R.id.description) })
        assertEquals(listOf(R.drawable.rocket, R.drawable.anonymous, R.drawable.safety), pages.map { resId(it, R.id.imageView_slide) })
        val lines = listOf(R.id.line1, R.id.line2, R.id.line3).map { activity.findViewById<ImageView>(it) }
        assertEquals(50, lines[0].imageAlpha)
        for ((page, expected) in listOf(1 to listOf(200, 50, 200), 2 to listOf(200, 200, 50), 0 to listOf(50, 200, 200))) {
            pager.currentItem = page
            assertEquals(expected, lines.map { it.imageAlpha })
        }
    }

    @Test
    fun planIntroButtonsOpenTheirScreens() {
        japan()
        val activity = open(StartPlanActivity::class.java)
        click(activity, R.id.privacy)
        assertOpens(activity, WebViewActivity::class.java, "https://pages.example/vpn-app/privacy.html")
        click(activity, R.id.terms)
        assertOpens(activity, WebViewActivity::class.java, "https://pages.example/vpn-app/terms.html")
        click(activity, R.id.restore)
        idle()
        assertEquals("Nothing to restore", ShadowToast.getTextOfLatestToast())
        assertFalse(Host.prefs.getBoolean("subscribed", false))
        click(activity, R.id.accept)
        assertOpens(activity, PaywallActivity::class.java)
        click(activity, R.id.close)
        val main = assertOpens(activity, MainActivity::class.java)
        assertEquals(listOf("Japan", "jp1.vpn.example", "JP"), listOf("country", "host", "countryCode").map { main.getStringExtra(it) })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun planIntroBackOpensMainUnlessFromBackgroundWhereCloseAndBackOnlyFinish() {
        japan()
        val plain = open(StartPlanActivity::class.java)
        plain.onBackPressed()
        val main = assertOpens(plain, MainActivity::class.java)
        assertEquals("Japan" to "jp1.vpn.example", main.getStringExtra("country") to main.getStringExtra("host"))
        assertFalse(plain.isFinishing)
        val background = Intent(Host.app, StartPlanActivity::class.java).putExtra("fromBackground", true)
        for (exit in listOf<(StartPlanActivity) -> Unit>({ click(it, R.id.close) }, { it.onBackPressed() })) {
            val activity = open(StartPlanActivity::class.java, background)
            exit(activity)
            assertTrue(activity.isFinishing)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun paywallListsTheCurrentOffering() {
        val rows = paywallRows(open(PaywallActivity::class.java))
        assertEquals(listOf("3 days free", "1 month", "12 months"), rows.map { text(it, R.id.paywall_item_title) })
        assertEquals(listOf("3 DAYS FREE AFTER \$4.99 / 1 WEEK", "Total price \$9.99", "Total price \$59.99"),
            rows.map { text(it, R.id.paywall_item_description) })
        assertEquals(listOf(R.drawable.buygreen, R.drawable.buy, R.drawable.buy), rows.map { resId(it, R.id.backgr) })
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.monthly).visibility })
        assertEquals("", text(rows[0], R.id.paywall_item_price))
        assertPrice("USD", 9.99, text(rows[1], R.id.paywall_item_price))
        assertPrice("USD", 59.99 / 12, text(rows[2], R.id.paywall_item_price))
    }

    @Test
    fun buyingAPackageSubscribesReportsToTheBackendAndOpensMain() {
        val username = Host.registeredUser(backend)
        Host.launch()
        generateSequence { shadowOf(Host.app).nextStartedActivity }.count() // the launch's own MainActivity
        val activity = open(PaywallActivity::class.java)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.paywall_fragment) as PaywallFragment
        paywallRows(activity)[1].performClick()
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(Host.prefs.getBoolean("subscribed", false) || Host.prefs.contains("bought"))
        assertEquals(Thread.State.NEW, fragment.thread.state)
        assertEquals("Default", CurrentServerInfo.getCurrentServer.getString("name"))

        Purchases.sharedInstance.storeApprovesPurchases = true
        paywallRows(activity)[1].performClick()
        idle()
        fragment.thread.join(10_000)
        assertTrue(subscribed() && Host.prefs.getBoolean("bought", false))
        assertEquals(listOf("subscribe"), backend.events(username))
        assertEquals("Germany", CurrentServerInfo.getCurrentServer.getString("name"))
        assertOpens(activity, MainActivity::class.java)
    }

    @Test
    fun paywallButtonsRestoreLinkAndClose() {
        val activity = open(PaywallActivity::class.java)
        click(activity, R.id.restore)
        idle()
        assertEquals("Nothing to restore", ShadowToast.getTextOfLatestToast())
        click(activity, R.id.privacy)
        assertOpens(activity, WebViewActivity::class.java, "https://policies.example/app/privacy.html")
        click(activity, R.id.terms)
        assertOpens(activity, WebViewActivity::class.java, "https://policies.example/app/terms.html")
        click(activity, R.id.close)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun restoreTakesAnActiveSubscriptionOnlyWhenNotYetSubscribed() {
        val plan = open(StartPlanActivity::class.java)
        Host.subscribe()
        click(plan, R.id.restore)
        idle()
        assertEquals("Succesfuly Restored", ShadowToast.getTextOfLatestToast())
        assertTrue(subscribed())
        val paywall = open(PaywallActivity::class.java)
        click(paywall, R.id.restore)
        idle()
        assertEquals("Nothing to restore", ShadowToast.getTextOfLatestToast())
        Host.prefs.edit().putBoolean("subscribed", false).commit()
        CurrentServerInfo.setsubscribed(false)
        click(paywall, R.id.restore)
        idle()
        assertEquals("Succesfuly Restored", ShadowToast.getTextOfLatestToast())
        assertTrue(subscribed())
    }

    @Test
    fun privacyAcceptOpensStartPlanOrMainForASubscriber() {
        val first = open(Privacy::class.java)
        click(first, R.id.accept)
        assertTrue(Host.prefs.getBoolean("acceptedPolicy", false))
        val plan = assertOpens(first, StartPlanActivity::class.java)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, plan.flags)
        japan()
        Host.prefs.edit().putBoolean("subscribed", true).remove("acceptedPolicy").commit()
        val subscriber = open(Privacy::class.java)
        click(subscriber, R.id.accept)
        assertTrue(Host.prefs.getBoolean("acceptedPolicy", false))
        val main = assertOpens(subscriber, MainActivity::class.java)
        assertEquals("Japan" to "jp1.vpn.example", main.getStringExtra("country") to main.getStringExtra("host"))
    }

    @Test
    fun webViewLoadsItsUrlExtraOrNothing() {
        val url = "https://pages.example/vpn-app/terms.html"
        for ((intent, loaded) in listOf(Intent().putExtra("url", url) to url, Intent() to null)) {
            intent.setClass(Host.app, WebViewActivity::class.java)
            val web = open(WebViewActivity::class.java, intent).findViewById<WebView>(R.id.webView)
            assertEquals(loaded, shadowOf(web).lastLoadedUrl)
        }
    }

    @Test
    fun adapterDividesByTheLabelsNumberReadsDecimalCommasAndShowsEmptyOfferings() {
        val rows = adapterRows(StoreProduct("c", "P3M", "", "9,99 €", "EUR"), StoreProduct("n", "P2Y", "", "$99.99", "USD"))
        assertEquals("3 months", text(rows[0], R.id.paywall_item_title))
        assertPrice("EUR", 3.33, text(rows[0], R.id.paywall_item_price))
        assertEquals("", text(rows[1], R.id.paywall_item_title))
        assertEquals("USD 99.99", text(rows[1], R.id.paywall_item_price))
        assertEquals(0, PaywallAdapter(null, Host.app) {}.itemCount)
        assertEquals(0, adapterRows().size)
    }
}
