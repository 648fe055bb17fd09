/*
 * Shows a paywall screen whose buttons restore purchases, open the privacy or terms page, or close
 * the screen. onCreate inflates activity_paywall, binds the four buttons and sets their click
 * listeners, and each click first dims its button and fades it back. Restore asks RevenueCat's
 * shared Purchases instance, which must already be configured, and may then set the "subscribed"
 * flag in the "UserData" preferences and pass it to CurrentServerInfo.
 */
package com.draririo.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.BaseContextWrappingDelegate
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith

class PaywallActivity : AppCompatActivity() {
    /**
     * Each call builds a new wrapper around the delegate from super, and AppCompat then works
     * through that wrapper.
     */
    override fun getDelegate(): BaseContextWrappingDelegate {
        return BaseContextWrappingDelegate(super.getDelegate())
    }
    /**
     * Private "UserData" preferences; the "subscribed" flag in them is read and written only in
     * the restore callback.
     */
    private lateinit var sPref: SharedPreferences
    lateinit var close : ImageButton
    lateinit var restore : Button
    lateinit var privacy : Button
    lateinit var terms : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        sPref = getSharedPreferences("UserData", MODE_PRIVATE)

        // Each id must exist in activity_paywall, because a null result assigned to these non-null
        // fields throws.
        restore = findViewById(R.id.restore)

        privacy = findViewById(R.id.privacy)

        terms = findViewById(R.id.terms)

        close = findViewById(R.id.close)

        restore.setOnClickListener {

            // The button dims, then fades back to full opacity over 100 ms after a 100 ms delay;
            // the restore call does not wait for this.
            restore.alpha = 0.2f
            val animator = restore.animate().setInterpolator(LinearInterpolator()).setDuration(100).alpha(1f)
            animator.startDelay = 100
            animator.start()


            Purchases.sharedInstance.restorePurchasesWith(
                { error ->
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                },
                { purchaserInfo ->
                    val entitlement = purchaserInfo.activeSubscriptions
                    // The flag is set only when at least one subscription is active and the flag
                    // was false. For example, one active subscription with the flag already true
                    // shows "Nothing to restore" and writes nothing.
                    if(entitlement.isEmpty()) {
                        Toast.makeText(this, "Nothing to restore", Toast.LENGTH_LONG).show()
                    } else if (sPref.getBoolean("subscribed",false)){
                        Toast.makeText(this,"Nothing to restore", Toast.LENGTH_LONG).show()

                    } else {
                        Toast.makeText(this,"Succesfuly Restored", Toast.LENGTH_LONG).show()
                        // apply() saves in the background, and CurrentServerInfo is told
                        // separately on the next line.
                        sPref.edit().putBoolean("subscribed", true).apply()
                        CurrentServerInfo.setsubscribed(true)

                    }


                }
            )


        }

        privacy.setOnClickListener {

            // Same dim-and-fade as restore, then the page address goes to WebViewActivity under
            // the "url" extra key.
            privacy.alpha = 0.2f
            val animator = privacy.animate().setInterpolator(LinearInterpolator()).setDuration(100).alpha(1f)
            animator.startDelay = 100
            animator.start()

            val intent = Intent(this@PaywallActivity, WebViewActivity::class.java)
            intent.putExtra("url", "https://policies.example/app/privacy.html")
            startActivity(intent)
        }
        terms.setOnClickListener {

            terms.alpha = 0.2f
            val animator = terms.animate().setInterpolator(LinearInterpolator()).setDuration(100).alpha(1f)
            animator.startDelay = 100
            animator.start()

            val intent = Intent(this@PaywallActivity, WebViewActivity::class.java)
            intent.putExtra("url", "https://policies.example/app/terms.html")
            startActivity(intent)

        }

        close.setOnClickListener {

            close.alpha = 0.2f
            val animator = close.animate().setInterpolator(LinearInterpolator()).setDuration(100).alpha(1f)
            animator.startDelay = 100
            animator.start()

            // Runs at once, without waiting for the fade.
            finish()
        }

    }
}
