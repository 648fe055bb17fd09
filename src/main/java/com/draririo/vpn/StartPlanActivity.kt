/*
 * Runs a plan screen with a swipeable image slider, links to the privacy and terms pages, purchase
 * restore, and a button that opens the paywall. Each button fades to 0.2 alpha and then animates
 * back before it acts. Restoring asks the purchases SDK for active subscriptions and, if it finds
 * any while the "subscribed" preference is still false, sets both that preference and
 * CurrentServerInfo's flag. Closing or going back either finishes the screen, when it was opened
 * with fromBackground=true, or starts MainActivity with the current server's name and host. Three
 * indicator images are dimmed in turn to mark the visible slider page.
 */
package com.draririo.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.BaseContextWrappingDelegate
import androidx.viewpager.widget.ViewPager
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith

class StartPlanActivity : AppCompatActivity()  {
    lateinit var viewpager: ViewPager
    lateinit var close: ImageButton
    lateinit var privacy: Button
    lateinit var terms: Button
    lateinit var startPlan: ImageButton
    lateinit var restore: Button
    /**
     * Stays null when the intent has no extras; the == true checks below treat both null and false
     * as a normal launch.
     */
    var fromBackground: Boolean? = false
    lateinit var sPref: SharedPreferences
    /**
     * The default delegate is wrapped in BaseContextWrappingDelegate before the activity uses it.
     */
    override fun getDelegate(): BaseContextWrappingDelegate {
        return BaseContextWrappingDelegate(super.getDelegate())
    }
    @SuppressLint("ClickableViewAccessibility", "CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_plan)

        val bundle = intent?.extras
        // Bundle.getBoolean returns false when the key is absent.
        fromBackground = bundle?.getBoolean("fromBackground")
        sPref = getSharedPreferences("UserData", Context.MODE_PRIVATE)
        viewpager = findViewById(R.id.viewPagerMain)
        close = findViewById(R.id.close)
        privacy = findViewById(R.id.privacy)
        terms = findViewById(R.id.terms)
        startPlan = findViewById(R.id.accept)
        restore = findViewById(R.id.restore)
        val line1 = findViewById<ImageView>(R.id.line1)
        val line2 = findViewById<ImageView>(R.id.line2)
        val line3 = findViewById<ImageView>(R.id.line3)
        // This is the integer 0–255 alpha, so 50 marks the first page as selected before any
        // swipe.
        line1.setAlpha(50)
        privacy.setOnClickListener {
            privacy.alpha = 0.2F
            val animator =  privacy.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            // startDelay is set on the same animator, so the button waits 100 ms, then fades back
            // to full opacity over 100 ms.
            animator.alpha(1F).startDelay = 100
            animator.start()

            Log.v("web", "view")
            val nIntent = Intent(this, WebViewActivity::class.java)
            val url = "https://pages.example/vpn-app/privacy.html"
            nIntent.putExtra("url", url)
            startActivity(nIntent)
        }
        terms.setOnClickListener {
            terms.alpha = 0.2F
            val animator = terms.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1F).startDelay = 100
            animator.start()
            Log.v("web", "view")
            val nIntent = Intent(this, WebViewActivity::class.java)
            val url = "https://pages.example/vpn-app/terms.html"
            nIntent.putExtra("url", url)
            startActivity(nIntent)
        }

            restore.setOnClickListener {
                restore.alpha = 0.2F
                val animator = restore.animate()
                animator.interpolator = LinearInterpolator()
                animator.duration = 100
                // Unlike the other buttons, restore fades back only to half opacity.
                animator.alpha(0.5F).startDelay = 100
                animator.start()
                // Both callbacks show a Toast; only onSuccess can change the stored subscription
                // state.
                Purchases.sharedInstance.restorePurchasesWith(onError = { error ->
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                }, onSuccess = { purchaserInfo ->
                    if (purchaserInfo.activeSubscriptions.isEmpty()) {
                        Toast.makeText(this, "Nothing to restore", Toast.LENGTH_LONG).show()
                    } else {
                        // A restore that finds active subscriptions but a "subscribed" preference
                        // that is already true reports "Nothing to restore".
                        if(sPref.getBoolean("subscribed", false)){
                            Toast.makeText(this, "Nothing to restore", Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(this, "Succesfuly Restored", Toast.LENGTH_LONG).show()
                            // The preference and CurrentServerInfo are both updated, because the
                            // server list reads one or the other depending on where it checks.
                            sPref.edit().putBoolean("subscribed", true).apply()
                            CurrentServerInfo.setsubscribed(true)

                        }

                    }


                })
            }
        startPlan.setOnClickListener {
            startPlan.alpha = 0.2F
            val animator = startPlan.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1F).startDelay = 100
            animator.start()
            startActivity(Intent(this, PaywallActivity::class.java))

        }
        close.setOnClickListener {
            close.alpha = 0.2F
            val animator = close.animate()
            animator.interpolator = LinearInterpolator()
            animator.duration = 100
            animator.alpha(1F).startDelay = 100
            animator.start()

            // When not started from background, MainActivity is launched with the current server's
            // details.
            if(fromBackground ==true){
                finish()
            }else{
                // Unlike the back button, this path also passes a countryCode extra, which is read
                // from the current server's "country" key.
                val toMainActivity = Intent(this, MainActivity::class.java)
                toMainActivity.putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
                toMainActivity.putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
                toMainActivity.putExtra("countryCode", CurrentServerInfo.getCurrentServer.getString("country"))
                startActivity(toMainActivity)
            }
        }
        imageSliderImplementation()
        viewpager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            // The selected page's line is set to alpha 50 and the others to 200; positions other
            // than 0–2 leave all three unchanged.
            override fun onPageSelected(pos: Int) {
                if (pos == 0) {
                    line1.setAlpha(50)
                    line2.setAlpha(200)
                    line3.setAlpha(200)
                }
                if (pos == 1) {
                    line1.setAlpha(200)
                    line2.setAlpha(50)
                    line3.setAlpha(200)
                }
                if (pos == 2) {
                    line1.setAlpha(200)
                    line2.setAlpha(200)
                    line3.setAlpha(50)
                }
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    private fun imageSliderImplementation() {
        val adapter = ImageSliderAdapter(this)
        viewpager.adapter = adapter

    }

    /**
     * The back button mirrors close, but it starts MainActivity with only the country and host
     * extras.
     */
    override fun onBackPressed() {

        if(fromBackground ==true){
            finish()
        }
        else{
            val toMainActivity = Intent(this, MainActivity::class.java)
            toMainActivity.putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
            toMainActivity.putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
            startActivity(toMainActivity)
        }

    }
}
