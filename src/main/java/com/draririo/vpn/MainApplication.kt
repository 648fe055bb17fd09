/*
 * Sets up the app's services once per process in onCreate: Firebase, Crowdin localization,
 * analytics, RevenueCat purchases and AppMetrica. It then counts started activities so that
 * isBroughtToBackground can tell when another app is on top. It also publishes the application
 * context through a companion field.
 */
package com.draririo.vpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import com.crowdin.platform.Crowdin
import com.crowdin.platform.CrowdinConfig
import com.crowdin.platform.data.remote.NetworkType
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.Purchases
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import java.util.Locale

class MainApplication : Application() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var sPref: SharedPreferences
    /** This app's started activities: none once another app is on top, or the screen is off. */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()

        // Runs before Firebase.analytics is read below, which needs a set-up default app.
        FirebaseApp.initializeApp(this)
        Log.v("locale",Locale.getDefault().language)

        Crowdin.init(applicationContext,
            CrowdinConfig.Builder()
                .withDistributionHash("YOUR_CROWDIN_DISTRIBUTION_HASH")
                .withNetworkType(NetworkType.ALL)
                .build())

        firebaseAnalytics = Firebase.analytics
        sPref = getSharedPreferences(
            "UserData",
            MODE_PRIVATE
        )

        Purchases.debugLogsEnabled = true
        Purchases.configure(this, "YOUR_REVENUECAT_API_KEY")

        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
        // Each activity's start is paired with its stop. When switching between this app's own
        // activities, the new one starts before the old one stops, so the count stays above zero.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Set last: reading MainApplication.context before onCreate gets here throws
        // UninitializedPropertyAccessException.
        context = applicationContext

    }
    /**
     * True, from an activity's onStop, when none of this app's activities is left started while
     * the screen is on: another app is on top.
     */
    fun isBroughtToBackground(): Boolean {
        val power = getSystemService(POWER_SERVICE) as PowerManager
        // Turning the screen off also stops every activity and leaves the count at zero, so
        // isInteractive keeps that case from counting as backgrounded.
        return power.isInteractive && startedActivities == 0
    }

    companion object {
        /**
         * Holds the application context, not an activity's, so keeping it in a static field does
         * not keep any activity alive.
         */
        lateinit var context: Context
    }
}
