/*
 * Counts elapsed seconds upward on a one-second CountDownTimer, with the count held in this shared
 * object. timerStart starts timer, and timerStop cancels it and zeroes the count.
 */
package com.draririo.vpn

import android.os.CountDownTimer
import android.util.Log

object Timer {
    var countUpTimer = 0
    var currentSeconds: Long = 0
    var totalSeconds: Long = 30000
    var intervalSeconds: Long = 1
    var timer = TimeCounter(totalSeconds*1000, 1000)
    val getTime: Long
        get() = currentSeconds * 1000
    fun timerStart() {

        timer.start()

    }
    fun timerStop() {
        timer.cancel()
        countUpTimer=0
    }

    class TimeCounter(millisInFuture: Long, countDownInterval: Long) :
            CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            // The count is copied before the increment, so after the third tick currentSeconds is
            // 2 and getTime is 2000.
            currentSeconds = countUpTimer.toLong()
            countUpTimer++
            Log.v("seconds", countUpTimer.toString())
        }

        override fun onFinish() {
            Log.v("timer", "finished")
            countUpTimer = 0

        }


    }
}
