/*
 * Shows the privacy policy and records that it was accepted. Tapping accept flashes the button and
 * stores "acceptedPolicy" in the "UserData" preferences. It then routes on the "subscribed" flag:
 * subscribers go to MainActivity with the current server's name and host, and everyone else goes
 * to StartPlanActivity. Both routes clear the task, so the user cannot return to this screen.
 */
package com.draririo.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.BaseContextWrappingDelegate

class Privacy : AppCompatActivity() {
    private lateinit var sPref: SharedPreferences
    lateinit var acceptButton: ImageButton
    /**
     * Each call returns a new wrapper around the superclass delegate.
     */
    override fun getDelegate(): BaseContextWrappingDelegate {
        return BaseContextWrappingDelegate(super.getDelegate())
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        sPref = getSharedPreferences("UserData", MODE_PRIVATE)

        acceptButton = findViewById(R.id.accept)
        acceptButton.setOnClickListener{
            with(acceptButton){
                // The button drops to 20% opacity, then after a 100 ms delay fades back to full
                // over 100 ms, and navigation below starts without waiting for the fade.
                alpha=0.2f
                val animator = animate()
                animator.interpolator = LinearInterpolator()
                animator.duration = 100
                animator.alpha(1.0f)
                animator.startDelay = 100
                animator.start()
                sPref.edit().putBoolean("acceptedPolicy", true).apply()
                // The flag defaults to false, so a user with no stored value is sent to the plan
                // screen.
                if (sPref.getBoolean("subscribed", false)) {
                    val intent = Intent(this@Privacy, MainActivity::class.java)
                    // Clearing the task removes this activity and everything under it from the
                    // back stack.
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.putExtra("country", CurrentServerInfo.getCurrentServer.getString("name"))
                    intent.putExtra("host", CurrentServerInfo.getCurrentServer.getString("host"))
                    startActivity(intent)
                } else {
                    val intent = Intent(this@Privacy, StartPlanActivity::class.java)
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)}
            }
        }
    }
    // Back navigation is disabled on this screen.
    override fun onBackPressed() {
    }
}
