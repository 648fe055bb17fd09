/*
 * Shows the VPN app's menu screen. A toggle starts or stops the IPsec tunnel through IpSecVPN,
 * using the server held in CurrentServerInfo and credentials stored in the "UserData" preferences.
 * Other buttons restore purchases through RevenueCat, open the privacy or terms pages in
 * WebViewActivity, email support or open the paywall. Leaving through the close button or back
 * returns RESULT_OK with the server name, host, whether any VPN network is up and the Timer value.
 * onStop and onResume share wasPaused, so users who are not subscribed and come back from another
 * app are sent to StartPlanActivity.
 */
package com.draririo.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.BaseContextWrappingDelegate

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith

class MenuActivity: AppCompatActivity() {
    val EXTRA_DATA = "EXTRA_DATA"
    /**
     * Set in onStop only when the whole app went to the background, then read and cleared in
     * onResume.
     */
    var wasPaused: Boolean = false

    /**
     * Each call wraps whatever delegate AppCompatActivity would use in a new
     * BaseContextWrappingDelegate, so every delegate call the activity makes goes through that
     * wrapper.
     */
    override fun getDelegate(): BaseContextWrappingDelegate {
        return BaseContextWrappingDelegate(super.getDelegate())
    }

    /**
     * Returns true, from onStop, only when none of this app's activities is left started while the
     * screen is on: another app is on top.
     */
    private fun isApplicationBroughtToBackground(): Boolean {
        return (application as MainApplication).isBroughtToBackground()
    }

    /**
     * Toggles on the status in CurrentServerInfo rather than on the real tunnel state. The icon,
     * the connected flag and the Timer change right after the connect or disconnect request
     * returns, without waiting for the tunnel to report success.
     */
    fun connect(){
        if (CurrentServerInfo.getStatus) {
            val ipSecVPN = IpSecVPN.getInstance(MainApplication.context)
            ipSecVPN.disconnect()
            safe.setImageResource(R.drawable.unsafe)
            CurrentServerInfo.setConnected(false)
            Timer.timerStop()
        } else {
            val server = CurrentServerInfo.getCurrentServer
            // A missing username or password falls back to an empty string and is passed on
            // unchanged in the bundle.
            val username = sPref.getString("username", "")
            val password = sPref.getString("password", "")
            val bundle = Bundle()
            // The bundle keys and the fixed VpnType and MTU of 1400 are what IpSecVPN.connect
            // receives. Host and remote identifier come from the current server's JSON fields.
            bundle.putString("Address", server.getString("host"))
            bundle.putString("UserName", username)
            bundle.putString("Password", password)
            bundle.putString("RemoteId", server.getString("remoteIdentifier"))
            bundle.putString("VpnType", "password")
            bundle.putInt("MTU", 1400)
            IpSecVPN.getInstance(MainApplication.context).connect(bundle)
            safe.setImageResource(R.drawable.safe)
            CurrentServerInfo.setConnected(true)
            Timer.timerStart()
        }
    }

    lateinit var mAdView : AdView
    lateinit var safe: ImageButton
    lateinit var contactUs: ImageButton
    lateinit var backButton: ImageButton
    lateinit var terms: ImageButton
    lateinit var privacy: ImageButton
    lateinit var tryFaster: ImageButton
    lateinit var restore: ImageButton

    /**
     * The "UserData" preferences hold username, password, subscribed and the admobdebug switch
     * used by the ad callbacks.
     */
    lateinit var sPref:SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // The banner is set up only when the launching intent does not set adMobError to true.
        // When it does, mAdView is never assigned and nothing below touches it.
        if (!intent.getBooleanExtra("adMobError",false)) {
            MobileAds.initialize(this) {}
            val adRequest = AdRequest.Builder().build()
            mAdView = findViewById(R.id.adView)
            mAdView.loadAd(adRequest)
            mAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@MenuActivity, "Banner Loaded "+mAdView.accessibilityLiveRegion+"  "+mAdView.accessibilityNodeProvider, Toast.LENGTH_SHORT).show()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@MenuActivity, "Banner error "+adError.message, Toast.LENGTH_SHORT).show()
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@MenuActivity, "Banner opened ", Toast.LENGTH_SHORT).show()
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@MenuActivity, "Banner clicked", Toast.LENGTH_SHORT).show()
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    if (sPref.getBoolean("admobdebug", false))
                        Toast.makeText(this@MenuActivity, "Ad closed", Toast.LENGTH_SHORT).show()
                }
            }
        }


        safe = findViewById(R.id.safe)
        tryFaster = findViewById(R.id.tryFaster)
        sPref = getSharedPreferences("UserData", MODE_PRIVATE)
        // INVISIBLE keeps the button's space in the layout, so the other views do not shift for
        // subscribed users.
        if (sPref.getBoolean("subscribed",false))
            tryFaster.visibility = View.INVISIBLE


        contactUs  = findViewById(R.id.contact)
        Log.v("timer", Timer.getTime.toString())

        // The icon reflects the stored status each time the activity is created. That keeps it
        // consistent after returning to an already connected tunnel.
        if (CurrentServerInfo.getStatus) {
            safe.setImageResource(R.drawable.safe)
        } else safe.setImageResource(R.drawable.unsafe)
        terms = findViewById(R.id.terms)
        restore = findViewById(R.id.restore)
        privacy = findViewById(R.id.privacy)

        restore.setOnClickListener{
            // Press feedback shared by every button: alpha drops to 0.2, then after a 100 ms delay
            // returns to 1 over 100 ms, linearly, about 200 ms in total. The click action runs at
            // once, without waiting for the fade.
            restore.setAlpha(0.2f)
            val animator = restore.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1f)
            animator.startDelay = 100

            animator.start()
            // On error, RevenueCat's message is shown. On success, three outcomes are possible: no
            // active subscriptions, already marked subscribed locally (both say nothing to
            // restore), or a newly found subscription. For example, one active subscription with
            // subscribed false shows the success toast and stores subscribed true.
            Purchases.sharedInstance.restorePurchasesWith( { error ->
                Toast.makeText(
                    this, error.message, Toast.LENGTH_LONG
                ).show()
            }) { customerInfo ->
                if (customerInfo.activeSubscriptions.isEmpty()) {
                    Toast.makeText(this, "Nothing to restore", Toast.LENGTH_LONG).show()
                } else {
                    if (sPref.getBoolean("subscribed",false)){
                        Toast.makeText(this, "Nothing to restore", Toast.LENGTH_LONG).show()
                    }else{
                        Toast.makeText(this, "Succesfuly Restored", Toast.LENGTH_LONG).show()
                        // Both the preference and CurrentServerInfo are updated. The preference
                        // alone would not change in-memory checks that read CurrentServerInfo, and
                        // onResume reads only the preference.
                        sPref.edit().putBoolean("subscribed",true).apply()
                        CurrentServerInfo.setsubscribed(true)
                    }

                }
            }

        }

        privacy.setOnClickListener{
            privacy.setAlpha(0.2f)
            val animator = privacy.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1f)
            animator.startDelay = 100
            animator.start()
            Log.v("web", "view")
            // WebViewActivity reads the page address from the "url" extra.
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url","https://legal.example/privacy.html")
            startActivity(intent)
        }

        terms.setOnClickListener{
            terms.setAlpha(0.2f)
            val animator = terms.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1f)
            animator.startDelay = 100
            animator.start()
            Log.v("web", "view")
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url","https://legal.example/terms.html")
            startActivity(intent)
        }

        contactUs.setOnClickListener{
            contactUs.setAlpha(0.2f)
            val animator = contactUs.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1f)
            animator.startDelay = 100
            animator.start()
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto: support@mail.example")
            }
            startActivity(intent)
        }

        safe.setOnClickListener{
            connect()
        }

        backButton = findViewById(R.id.close)
        backButton.setOnClickListener{
            backButton.setAlpha(0.2f)
            val animator = backButton.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1f)
            animator.startDelay = 100
            animator.start()
            // The same four extras are built in onBackPressed, so both exits hand the caller
            // identical data. A change to one should be copied to the other.
            setResult(RESULT_OK, Intent().putExtra("country",CurrentServerInfo.getCurrentServer.getString("name"))
                                                    .putExtra("host",CurrentServerInfo.getCurrentServer.getString("host"))
                                                    .putExtra("active",vpnActive(MainApplication.context))
                                                    .putExtra("time", Timer.getTime))
            finish()

        }

        tryFaster.setOnClickListener{
            tryFaster.setAlpha(0.2f)
            val animator = tryFaster.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1f)
            animator.startDelay = 100
            animator.start()
            startActivity(Intent(this,PaywallActivity::class.java))
        }
    }

    /**
     * Does not call super. Setting the result first and then calling finish ensures the caller
     * gets RESULT_OK with the extras instead of a cancelled result.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK, Intent().putExtra("country",CurrentServerInfo.getCurrentServer.getString("name"))
                .putExtra("host",CurrentServerInfo.getCurrentServer.getString("host"))
                .putExtra("active",vpnActive(MainApplication.context))
                .putExtra("time", Timer.getTime))
        finish()
    }

    /**
     * Returns true on the first network with VPN transport, and false when none has it or the list
     * is empty. Any VPN on the device counts, not only the one started from connect.
     */
    fun vpnActive(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks: Array<Network> = connectivityManager.getAllNetworks()
        Log.v("roma", networks.toString())
        for (network in networks) {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(network)
            Log.v("roma", networkCapabilities.toString())

            // Checking capabilities, not CurrentServerInfo, reports whether a tunnel is actually
            // up when the menu closes.
            if (networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true
            }
        }

        return false
    }

    /**
     * wasPaused is only ever set here, and only when another app is on top. Moving to
     * WebViewActivity or PaywallActivity in this package leaves it false.
     */
    override fun onStop() {
        super.onStop()
        if (isApplicationBroughtToBackground()) {
            wasPaused = true
        }
    }
    /**
     * Sends users who are not subscribed to StartPlanActivity, flagged fromBackground, only when
     * the preceding stop left the app. The flag is cleared on every resume, so a later resume
     * does not trigger it again.
     */
    override fun onResume() {
        super.onResume()
        // This runs only after onStop saw the app leave the foreground, so returning from this
        // app's own WebViewActivity or PaywallActivity does not open StartPlanActivity.
        if (wasPaused){
            if (!sPref.getBoolean("subscribed",false)){
                val intent = Intent(this,StartPlanActivity::class.java)
                intent.putExtra("fromBackground",true)
                startActivity(intent)
            }
        }
        wasPaused=false
    }
}
