/*
 * Runs the main screen of the VPN client: a toggle connects or disconnects an IPsec tunnel through
 * IpSecVPN, with the server taken from CurrentServerInfo and the credentials from the "UserData"
 * preferences. Each connect plays a five-second progress animation whose listener, on reaching
 * 100, shows a preloaded interstitial ad if one is ready, restores the hidden controls and
 * preloads the next ad. The server list, the menu and the VPN consent dialog return through
 * onActivityResult, whose extras overwrite the connected flag, the timer and the server labels. A
 * return from another app sends users who are not subscribed to a plan screen.
 */
package com.draririo.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.LinearInterpolator
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.BaseContextWrappingDelegate

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.mikhaellopez.circularprogressbar.CircularProgressBar

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    lateinit var connectButton: ImageButton
    lateinit var connectionTextView: TextView
    lateinit var menu: ImageButton
    lateinit var safe: ImageButton
    lateinit var mAdView: AdView
    lateinit var tryFasterButton: ImageButton
    private lateinit var chronometer: Chronometer
    private lateinit var sPref: SharedPreferences
    lateinit var changeServerButton: ImageButton
    lateinit var iconglobe: ImageView
    lateinit var flagCountry: TextView
    /**
     * Holds the preloaded interstitial; null until a load succeeds, after a load fails, and again
     * as soon as a loaded ad has been shown.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /** Set in onCreate and attached to each interstitial once its asynchronous load finishes. */
    private lateinit var fullScreenContentCallback: FullScreenContentCallback

    lateinit var currentCountry: TextView
    /**
     * The screen's own view of whether the tunnel is up. connect() flips it after each toggle, and
     * onActivityResult overwrites it from the "active" extra.
     */
    var connected1: Boolean = false
    /**
     * Counts logo taps toward turning on the ad debug flag.
     */
    var logoSecret = 0
    lateinit var currentIP: TextView
    /**
     * Set by onStop only when the whole app went to the background, and read and cleared by
     * onResume.
     */
    var wasPaused = false
    /**
     * Set only while the ad debug flag is on, when the banner fails to load and there is no
     * network. It stops interstitial reloads and is passed to the menu and server list as
     * "adMobError".
     */
    var errorReceived = false
    /**
     * True, from onStop, when none of this app's activities is left started while the screen is
     * on: another app is on top.
     */
    private fun isApplicationBroughtToBackground(): Boolean {
        return (application as MainApplication).isBroughtToBackground()
    }

    override fun getDelegate(): BaseContextWrappingDelegate {
        // Inject new ContextWrapper.
        return BaseContextWrappingDelegate(super.getDelegate())
    }


    /**
     * Toggles the tunnel. It first makes sure VPN consent was granted and a network is present,
     * then either disconnects or connects and starts the loader animation. A call that needs
     * consent or finds no network leaves connected1 unchanged.
     */
    fun connect() {
        // prepare returns null once the user has consented. Otherwise the system consent screen is
        // launched, and its answer comes back to onActivityResult under request code 0.
        val vpnIntent: Intent? = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, 0)
        } else {
            val connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no network is up. isConnected is then null too, so
            // the error toast is shown.
            val activeNetwork = connectivityManager.activeNetworkInfo
            val isConnected = activeNetwork?.isConnectedOrConnecting
            if (isConnected != null && isConnected) {
                chronometer.onChronometerTickListener =
                    Chronometer.OnChronometerTickListener {
                        val elapsedMillis: Long = (SystemClock.elapsedRealtime() - chronometer.base);
                    }
                if (connected1) {
                    IpSecVPN.getInstance(MainApplication.context).disconnect()
                    connectionTextView.text = resources.getString(R.string.disconnected)
                    connectionTextView.visibility = View.VISIBLE
                    chronometer.visibility = View.INVISIBLE
                    chronometer.stop()
                    // Resets the base so the hidden chronometer reads zero until it is started
                    // again.
                    chronometer.base = SystemClock.elapsedRealtime()
                    safe.setImageResource(R.drawable.unsafe)
                    connectButton.setImageResource(R.drawable.vpnon)
                    CurrentServerInfo.setConnected(false)
                    Timer.timerStop()
                } else {
                    // Builds the connection bundle from the current server's host, name and remote
                    // identifier, plus the stored username and password, which fall back to the
                    // given default when not saved. The type is fixed to password login and the
                    // MTU to 1400.
                    var currentServer: Bundle = CurrentServerInfo.getCurrentServer
                    var username = sPref.getString("username", "")
                    var password = sPref.getString("password", "")
                    var bundleForService: Bundle = Bundle()
                    bundleForService.putString("Address", currentServer.getString("host"))
                    bundleForService.putString("Name", currentServer.getString("name"))
                    bundleForService.putString("UserName", username)
                    bundleForService.putString("Password", password)
                    bundleForService.putString(
                        "RemoteId",
                        currentServer.getString("remoteIdentifier")
                    )
                    bundleForService.putString("VpnType", "password")
                    bundleForService.putInt("MTU", 1400)
                    IpSecVPN.getInstance(MainApplication.context).connect(bundleForService)
                    Timer.timerStart()
                    // Hides every main control and shows the loader views. The progress listener
                    // in onCreate brings them back once the animation reaches 100.
                    findViewById<ImageView>(R.id.imageView2).visibility = View.VISIBLE
                    findViewById<CircularProgressBar>(R.id.circularProgressBar).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.percents).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.loaderText).visibility = View.VISIBLE
                    safe.visibility = View.INVISIBLE
                    menu.visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.imageView).visibility = View.INVISIBLE
                    findViewById<AdView>(R.id.adView).visibility = View.INVISIBLE
                    changeServerButton.visibility = View.INVISIBLE
                    connectButton.visibility = View.INVISIBLE
                    currentCountry.visibility = View.INVISIBLE
                    flagCountry.visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.settingIndicator).visibility = View.INVISIBLE
                    val progressBar = findViewById<CircularProgressBar>(R.id.circularProgressBar)
                    // Animates from the current value to 100 over 5000 ms. Each step goes to
                    // onProgressChangeListener, which acts when the value equals 100.
                    progressBar.setProgressWithAnimation(100f, 5000);
                    progressBar.progressMax = 100f
                    progressBar.progressBarColor = Color.GREEN
                    progressBar.backgroundProgressBarColor = Color.TRANSPARENT
                    progressBar.progressBarWidth = 4f
                    progressBar.backgroundProgressBarWidth = 0f
                    progressBar.roundBorder = true
                    progressBar.startAngle = 0f
                    progressBar.progressDirection =
                        CircularProgressBar.ProgressDirection.TO_RIGHT
                    // Starts the session timer from now. onActivityResult may later rebase it from
                    // a reported elapsed time.
                    chronometer.base = SystemClock.elapsedRealtime()
                    chronometer.start()
                    connectionTextView.visibility = View.INVISIBLE
                    connectButton.setImageResource(R.drawable.vpnoff)
                    safe.setImageResource(R.drawable.safe)
                    CurrentServerInfo.setConnected(true)
                }
                // The flip is reached only on the network-available path, so a toast-only call
                // keeps the previous state.
                connected1 = !connected1
            } else {
                Toast.makeText(
                    this,
                    "Error while get Internet Connection.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each new main screen starts out marked disconnected in CurrentServerInfo until a result
        // reports otherwise.
        CurrentServerInfo.setConnected(false)
        val context = this
        MobileAds.initialize(context) {}
        // One request object serves the banner, the first interstitial load and every later reload
        // in the progress listener.
        val adRequest = AdRequest.Builder().build()
        mAdView = findViewById(R.id.adView)
        mAdView.loadAd(adRequest)
        // Preloads an interstitial at startup, so one may already be ready by the time the first
        // connect animation finishes.
        InterstitialAd.load(
            context,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (sPref.getBoolean("admobdebug", false)) {
                        Log.d("kek", adError.message)
                        Toast.makeText(
                            context, "The interstitial ad failed. " + adError.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // A failed load leaves no ad, so the progress listener takes its no-ad branch.
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d("kek", "Ad was loaded.")
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(
                            context, "The interstitial ad was loaded. " + interstitialAd.adUnitId
                                    + " " + interstitialAd.responseInfo, Toast.LENGTH_LONG
                        ).show()
                    }
                    // The shared callback is attached here because the load completes
                    // asynchronously, after onCreate has assigned it.
                    interstitialAd.fullScreenContentCallback = fullScreenContentCallback
                    mInterstitialAd = interstitialAd
                }
            })
        fullScreenContentCallback = object : FullScreenContentCallback() {


            override fun onAdDismissedFullScreenContent() {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(context, "Ad was dismissed.", Toast.LENGTH_LONG).show()
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(
                        context,
                        "Ad failed to show ." + adError.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onAdShowedFullScreenContent() {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(
                        context,
                        "Ad showed fullscreen content",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Clearing the reference at show time keeps one ad from being shown twice. The
                // next one is loaded from the delayed block in the progress listener.
                mInterstitialAd = null
            }
        }

        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(
                        context, "Banner Loaded " + mAdView.getAccessibilityLiveRegion() + "  " +
                                mAdView.getAccessibilityNodeProvider(), Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(
                        context,
                        "Banner error " + error.message,
                        Toast.LENGTH_SHORT
                    ).show()
                    // This network check runs only inside the debug branch. Without the debug
                    // flag, a banner failure leaves the banner visible and errorReceived false.
                    val connectivityManager =
                        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    val isConnected = activeNetwork?.isConnectedOrConnecting
                    if (isConnected == null || !isConnected) {
                        mAdView.visibility = View.GONE
                        errorReceived = true

                    }
                }

            }

            override fun onAdOpened() {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(context, "Banner opened ", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onAdClicked() {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(context, "Banner clicked", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onAdClosed() {
                if (sPref.getBoolean("admobdebug", false)) {
                    Toast.makeText(context, "Ad closed", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // All persisted flags read here come from the private "UserData" file: "subscribed",
        // "admobdebug", "username" and "password".
        sPref = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        tryFasterButton = findViewById(R.id.tryFaster)
        // A subscribed user never sees the try-faster button. onActivityResult repeats this check
        // after returning from other screens.
        if (sPref.getBoolean("subscribed", false)) {
            tryFasterButton.visibility = View.INVISIBLE
        }
        connectButton = findViewById(R.id.Button_First)
        changeServerButton = findViewById(R.id.changeServer)
        connectionTextView = findViewById(R.id.connectedOrNot)
        iconglobe = findViewById(R.id.iconglobe)
        menu = findViewById(R.id.menu)
        safe = findViewById(R.id.safe)
        currentIP = findViewById(R.id.currentIP)
        currentCountry = findViewById(R.id.currentCountry)
        chronometer = findViewById(R.id.chronometer)
        flagCountry = findViewById(R.id.flagCountry)
        // The country and host extras come from whichever activity started this screen. When they
        // are absent, the labels fall back to the current server's name and host.
        val country = intent.getStringExtra("country")
        val host = intent.getStringExtra("host")
        val logoButton = findViewById<ImageButton>(R.id.logo)
        // Tapping the logo repeatedly turns on ad debug messages.
        logoButton.setOnClickListener {
            // Taps one through ten only raise the counter. The eleventh tap, and every one after
            // it, saves "admobdebug" as true and shows the toast.
            if (logoSecret < 10) {
                logoSecret++
            } else {
                Toast.makeText(this, "Debug Admob enabled.Relaunch application", Toast.LENGTH_SHORT)
                    .show()
                sPref.edit().putBoolean("admobdebug", true).apply()
            }
        }
        // "Default" stands for no specific country, so the globe icon replaces the flag.
        if (country == "Default") {
            iconglobe.visibility = View.VISIBLE
            flagCountry.visibility = View.INVISIBLE
        } else {
            iconglobe.visibility = View.INVISIBLE
            flagCountry.visibility = View.VISIBLE
            // The flag comes from the "countryCode" extra when present, and otherwise from the
            // current server's "country" field. Both are turned into an emoji by toFlagEmoji.
            if (intent.getStringExtra("countryCode") != null) {
                flagCountry.text = intent.getStringExtra("countryCode")!!.toFlagEmoji()
            } else {
                flagCountry.text =
                    CurrentServerInfo.getCurrentServer.getString("country")?.toFlagEmoji()
            }
        }
        val progressBar = findViewById<CircularProgressBar>(R.id.circularProgressBar)
        // Fires on every animation step, both on the way up to 100 and during the later reset to
        // 0. Only an exact value of 100f triggers the ad and restore logic, so the reset back down
        // does not loop.
        progressBar.onProgressChangeListener = { progress ->
            Log.v("progress", progress.toString())
            val percents: TextView? = findViewById<TextView>(R.id.percents)
            percents?.setText(progress.roundToInt().toString() + "%")
            if (progress == 100f) {
                // With an ad ready, the ad is shown first. The controls come back 2000 ms later,
                // behind the full-screen ad.
                if (mInterstitialAd != null) {
                    mInterstitialAd?.show(this)
                    // Handler() binds to the looper of the current thread, here the main thread
                    // that runs the progress callback.
                    val handler = Handler()
                    handler.postDelayed({
                        findViewById<ImageView>(R.id.imageView2).visibility = View.INVISIBLE
                        findViewById<CircularProgressBar>(R.id.circularProgressBar).visibility =
                            View.INVISIBLE
                        findViewById<TextView>(R.id.percents).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.loaderText).visibility = View.INVISIBLE
                        safe.visibility = View.VISIBLE
                        menu.visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                        findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
                        connectButton.visibility = View.VISIBLE
                        chronometer.visibility = View.VISIBLE
                        changeServerButton.visibility = View.VISIBLE
                        currentCountry.visibility = View.VISIBLE
                        flagCountry.visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.settingIndicator).visibility = View.VISIBLE
                        // Resets the ring to 0 over 150 ms, so the next connect animates from
                        // empty again.
                        val progressBar =
                            findViewById<CircularProgressBar>(R.id.circularProgressBar)
                        progressBar.setProgressWithAnimation(
                            0f,
                            150
                        );
                        // A new interstitial is requested only when no banner error was recorded.
                        // Once errorReceived is true, mInterstitialAd stays null and every later
                        // connect uses the no-ad branch.
                        if (!errorReceived) {
                            InterstitialAd.load(this,
                                "ca-app-pub-0000000000000000/0000000000",
                                adRequest,
                                object : InterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(adError: LoadAdError) {
                                        Log.d("kek", adError.message)
                                        if (sPref.getBoolean("admobdebug", false)) {
                                            Toast.makeText(
                                                this@MainActivity,
                                                "Intersitial failed load " + adError.message,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        mInterstitialAd = null
                                    }

                                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                        Log.d("kek", "Ad was loaded.")
                                        if (sPref.getBoolean("admobdebug", false)) {
                                            Toast.makeText(
                                                this@MainActivity,
                                                "The interstitial ad was loaded. " + interstitialAd.adUnitId
                                                        + " " + interstitialAd.responseInfo,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        interstitialAd.fullScreenContentCallback = fullScreenContentCallback
                                        mInterstitialAd = interstitialAd
                                    }
                                })
                        }

                    }, 2000)
                } else {
                    // With no ad ready, the controls come back at once. The ring keeps showing
                    // 100% for 2000 ms before resetting, and no reload is requested in this
                    // branch.
                    findViewById<ImageView>(R.id.imageView2).visibility = View.INVISIBLE
                    findViewById<CircularProgressBar>(R.id.circularProgressBar).visibility =
                        View.INVISIBLE
                    findViewById<TextView>(R.id.percents).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.loaderText).visibility = View.INVISIBLE
                    safe.visibility = View.VISIBLE
                    menu.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                    findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
                    connectButton.visibility = View.VISIBLE
                    chronometer.visibility = View.VISIBLE
                    changeServerButton.visibility = View.VISIBLE
                    currentCountry.visibility = View.VISIBLE
                    flagCountry.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.settingIndicator).visibility = View.VISIBLE
                    val handler = Handler()
                    handler.postDelayed({
                        val progressBar =
                            findViewById<CircularProgressBar>(R.id.circularProgressBar)
                        progressBar.setProgressWithAnimation(
                            0f,
                            150
                        );
                    }, 2000)
                    if (sPref.getBoolean("admobdebug", false)) {
                        Toast.makeText(
                            this@MainActivity,
                            "The interstitial ad wasn't ready yet.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    Log.d("TAG", "The interstitial ad wasn't ready yet.")
                }
            }
        }
        if (country != null) {
            currentCountry.text = country
        } else {
            currentCountry.text = CurrentServerInfo.getCurrentServer.getString("name")
        }
        if (host != null) {
            currentIP.text = host
        } else {
            currentIP.text = CurrentServerInfo.getCurrentServer.getString("host")
        }
        // Asks for VPN consent already at startup, under the same request code 0 that connect()
        // uses.
        val prepare: Intent? = VpnService.prepare(context)
        if (prepare != null) {
            startActivityForResult(prepare, 0)
        }
        // Loads the native library "androidbridge" from the app's library directory;
        // System.loadLibrary throws UnsatisfiedLinkError if it cannot be found.
        System.loadLibrary("androidbridge")




        // The menu shares request code 0 with the consent dialog, so both kinds of result go
        // through the same branch of onActivityResult.
        menu.setOnClickListener {
            // Flashes the button. Its alpha drops to 0.2, then goes back to 1.0 over 100 ms after
            // a 100 ms delay.
            menu.setAlpha(0.2f)
            val animation: ViewPropertyAnimator = menu.animate()
            animation.setInterpolator(LinearInterpolator())
            animation.setDuration(100)
            animation.alpha(1.0f)
            animation.setStartDelay(100)
            animation.start()
            startActivityForResult(Intent(this, MenuActivity::class.java).apply {
                putExtra("adMobError", errorReceived)
            }, 0)
        }

        // The connect button and the shield both call the same toggle.
        connectButton.setOnClickListener {
            connect()
        }
        safe.setOnClickListener {
            connect()
        }
        tryFasterButton.setOnClickListener {
            tryFasterButton.setAlpha(0.2f)
            val animation: ViewPropertyAnimator = tryFasterButton.animate()
            animation.setInterpolator(LinearInterpolator())
            animation.setDuration(100)
            animation.alpha(1.0f)
            animation.setStartDelay(0)
            animation.start()
            // The paywall is started without a request code, so its close does not go through
            // onActivityResult.
            startActivity(Intent(this, PaywallActivity::class.java))
        }

        changeServerButton.setOnClickListener {
            changeServerButton.setAlpha(0.2f)
            val animation: ViewPropertyAnimator = changeServerButton.animate()
            animation.setInterpolator(LinearInterpolator())
            animation.setDuration(100)
            animation.alpha(1.0f)
            animation.setStartDelay(100)
            animation.start()
            // Request code 1 marks the server list, whose result may ask to switch servers through
            // the "changedServer" extra.
            startActivityForResult(Intent(this, ServerListActivity::class.java).apply {
                putExtra("adMobError", errorReceived)
            }, 1)
        }
    }

    /**
     * Walks every network the ConnectivityManager knows and returns true at the first one with VPN
     * transport, and false when none has it or the list is empty.
     */
    fun vpnActive(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = cm.allNetworks
        Log.v("netcheck", networks.toString())
        for (network in networks) {
            val caps = cm.getNetworkCapabilities(network)
            Log.v("netcheck", caps.toString())
            if (caps!!.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return true
        }
        return false
    }


    /**
     * Applies results from the consent dialog and the menu (request 0) and from the server list
     * (request 1). Results other than RESULT_OK are ignored, apart from the subscription re-check.
     */
    override fun onActivityResult(request: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(request, resultCode, data)


        // Re-hides the try-faster button if a subscription was saved while another screen was
        // open.
        if (sPref.getBoolean("subscribed", false)) {
            tryFasterButton.visibility = View.INVISIBLE
        }
        when (request) {
            0 -> when (resultCode) {
                RESULT_OK -> {
                    val country = data?.getStringExtra("country")
                    val ip = data?.getStringExtra("host")
                    // When data is null, active and time are null too, so connected1 keeps its
                    // value while the UI still switches to disconnected. A consent result that
                    // carries no extras takes this path.
                    val active: Boolean? = data?.getBooleanExtra("active", false)
                    val time: Long? = data?.getLongExtra("time", 0)
                    if (active != null) {
                        connected1 = active
                    }
                    if (active == true) {
                        CurrentServerInfo.setConnected(true)
                        connectionTextView.visibility = View.INVISIBLE
                        connectButton.setImageResource(R.drawable.vpnoff)
                        safe.setImageResource(R.drawable.safe)
                        // time is not null here, because active is true only when data is
                        // non-null. The base is set to now minus time, so a reported 90000 ms
                        // shows as 01:30 and keeps counting.
                        if (time != 0L) {
                            // Stops only a chronometer whose base has been set to a positive value
                            // before it is rebased and restarted.
                            if (chronometer.base > 0) {
                                chronometer.stop()
                            }
                            val elapsedMillis: Long = SystemClock.elapsedRealtime()
                            chronometer.base = elapsedMillis - time!!
                            chronometer.start()
                            chronometer.visibility = View.VISIBLE
                        }
                    } else {
                        CurrentServerInfo.setConnected(false)
                        chronometer.visibility = View.INVISIBLE
                        connectionTextView.visibility = View.VISIBLE
                        connectButton.setImageResource(R.drawable.vpnon)
                        safe.setImageResource(R.drawable.unsafe)
                    }
                    if (country != null) {
                        currentCountry.text = country
                    } else {
                        currentCountry.text = CurrentServerInfo.getCurrentServer.getString("name")
                    }
                    if (ip != null) {
                        currentIP.text = ip
                    } else {
                        currentIP.text = CurrentServerInfo.getCurrentServer.getString("host")
                    }

                }

            }
            1->{
                when (resultCode) {
                    RESULT_OK -> {
                        val country = data?.getStringExtra("country")
                        val ip = data?.getStringExtra("host")
                        val active: Boolean? = data?.getBooleanExtra("active", false)
                        val time: Long? = data?.getLongExtra("time", 0)
                        // When the server changed, this branch skips the state restore and goes
                        // through connect() instead, to apply the new server.
                        val changed: Boolean? = data?.getBooleanExtra("changedServer", false)
                        Log.v("testing",data?.getStringExtra("countryCode").toString())
                        if (active != null) {
                            connected1 = active
                        }
                        // Same handling as request 0: the reported state and timer are shown as
                        // they are.
                        if (changed!=true){
                            if (active == true) {
                                CurrentServerInfo.setConnected(true)
                                connectionTextView.visibility = View.INVISIBLE
                                connectButton.setImageResource(R.drawable.vpnoff)
                                safe.setImageResource(R.drawable.safe)
                                if (time != 0L) {
                                    if (chronometer.base > 0) {
                                        chronometer.stop()
                                    }
                                    val elapsedMillis: Long = SystemClock.elapsedRealtime()
                                    chronometer.base = elapsedMillis - time!!
                                    chronometer.start()
                                    chronometer.visibility = View.VISIBLE
                                }
                            } else {
                                CurrentServerInfo.setConnected(false)
                                chronometer.visibility = View.INVISIBLE
                                connectionTextView.visibility = View.VISIBLE
                                connectButton.setImageResource(R.drawable.vpnon)
                                safe.setImageResource(R.drawable.unsafe)
                            }
                        }else{
                            // Updates the globe or flag for the new server, using the same rule as
                            // onCreate.
                            if (country == "Default") {
                                iconglobe.visibility = View.VISIBLE
                                flagCountry.visibility = View.INVISIBLE
                            } else {
                                iconglobe.visibility = View.INVISIBLE
                                flagCountry.visibility = View.VISIBLE
                                if (data?.getStringExtra("countryCode") != null) {
                                    flagCountry.text = data.getStringExtra("countryCode")!!.toFlagEmoji()
                                } else {
                                    flagCountry.text =
                                        CurrentServerInfo.getCurrentServer.getString("country")?.toFlagEmoji()
                                }
                            }
                            // connected1 was just set from active, so with active true the first
                            // toggle disconnects and flips it to false, and the second connects to
                            // the new server. With active false, one toggle connects. Each call
                            // also runs the consent and network checks.
                            if (active == true) {
                                connect() // убираем впн
                                connect() //включаем на новом сервере
                            } else {
                                connect() // врублаем
                            }

                        }

                        // The labels are updated in every RESULT_OK case from the server list,
                        // whether or not the server changed.
                        if (country != null) {
                            currentCountry.text = country
                        } else {
                            currentCountry.text = CurrentServerInfo.getCurrentServer.getString("name")
                        }
                        if (ip != null) {
                            currentIP.text = ip
                        } else {
                            currentIP.text = CurrentServerInfo.getCurrentServer.getString("host")
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Set only when another app is on top, so switching between this app's own screens does
        // not count.
        if (isApplicationBroughtToBackground()) {
            wasPaused = true
        }
    }

    /**
     * After a real trip to the background, users without a subscription are sent to
     * StartPlanActivity with "fromBackground" set.
     */
    override fun onResume() {
        super.onResume()
        if (wasPaused == true) {
            val subscribed: Boolean = sPref.getBoolean("subscribed", false)
            if (!subscribed) {
                var intent: Intent = Intent(this, StartPlanActivity::class.java).apply {
                    putExtra("fromBackground", true)
                }
                startActivity(intent)
            }
        }
        // Cleared on every resume, so the plan screen opens once per return from another app.
        wasPaused = false

    }

    /**
     * Turns a two-letter code into a flag emoji by mapping each letter onto the Unicode regional
     * indicator symbols, which start at U+1F1E6 for A. For example, "us" becomes "US"; U (0x55)
     * minus 0x41 is 20, and 0x1F1E6 plus 20 is U+1F1FA. Strings that are not two characters long,
     * or that contain a non-letter, come back unchanged.
     */
    fun String.toFlagEmoji(): String {
        if (length !=2 ) return this
        val s : String = this.uppercase()
        val firstLetter = Character.codePointAt(s,0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(s,1) - 0x41 + 0x1F1E6
        var res = this
        if (Character.isLetter(s[0]) && Character.isLetter(s[1])) {
            res = String(
                Character.toChars(firstLetter)) + String(
                Character.toChars(secondLetter))
        }
        return res
    }

    /**
     * Class-wide flag, reachable without an instance. connection simply reads and writes
     * connected.
     */
    companion object {
        var connected = false

        var connection: Boolean
            get() = connected
            set(value) {
                connected = value
            }

    }

    override fun onBackPressed() {
        // Back navigation is disabled on the main screen.
    }

}
