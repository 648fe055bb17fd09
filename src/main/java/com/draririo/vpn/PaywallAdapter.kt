/*
 * Fills a RecyclerView with one clickable card for each package in a RevenueCat offering, and
 * reports the tapped package through a callback. onCreateViewHolder inflates pay_item and hands
 * the callback to each PackageViewHolder. onBindViewHolder stores the package on its holder and
 * writes localized period, trial and price text into that card. The holder listens for clicks on
 * its whole card, plays a short fade and passes its stored package on. The offering and context
 * are mutable properties read on each bind, so a new offering appears only once the adapter
 * rebinds.
 */
package com.draririo.vpn

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Package
import java.text.DecimalFormat

/**
 * With a null offering getItemCount reports zero rows. With a null context each resource lookup
 * becomes the literal text "null" through toString.
 */
class PaywallAdapter(
    var offering: Offering?, var context: Context?,
    var didChoosePackage: (Package) -> Unit
) : RecyclerView.Adapter<PaywallAdapter.PackageViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PackageViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.pay_item, viewGroup, false)
        return PackageViewHolder(view = view, didChoosePackage = didChoosePackage)
    }

    override fun onBindViewHolder(viewHolder: PackageViewHolder, position: Int) {
        // Position indexes availablePackages directly, so it must stay within the count that
        // getItemCount reported.
        offering?.availablePackages?.get(position)?.let {
            viewHolder.item = it
            var subscriptionPeriod = it.product.subscriptionPeriod
            var freeTrialPeriod = ""
            // The ISO 8601 period code maps to a string resource. An unlisted code yields an empty
            // label, which leaves the title blank and later makes periodNumber null.
            subscriptionPeriod = when (it.product.subscriptionPeriod) {
                "P1W" -> {
                    context?.resources?.getString(R.string.p1w).toString()
                }
                "P4W" -> {
                    context?.resources?.getString(R.string.p4w).toString()
                }
                "P1M" -> {
                    context?.resources?.getString(R.string.p1m).toString()
                }
                "P3M" -> {
                    context?.resources?.getString(R.string.p3m).toString()
                }
                "P6M" -> {
                    context?.resources?.getString(R.string.p6m).toString()
                }
                "P1Y" -> {
                    context?.resources?.getString(R.string.p1y).toString()
                }
                else -> {
                    ""
                }
            }
            // An empty freeTrialPeriod means no trial. A trial switches the card to the
            // highlighted style: monthly hidden, white description, buygreen background, and no
            // price text written.
            if (it.product.freeTrialPeriod != "") {
                viewHolder.view.findViewById<TextView>(R.id.monthly).visibility = View.INVISIBLE
                Log.v("roma", "${it.product.freeTrialPeriod}")
                freeTrialPeriod = when (it.product.freeTrialPeriod) {
                    "P3D" -> {
                        context?.resources?.getString(R.string.p3d).toString()
                    }
                    "P7D" -> {
                        context?.resources?.getString(R.string.p7d).toString()
                    }
                    "P1W" -> {
                        context?.resources?.getString(R.string.p1w).toString()
                    }
                    "P2W" -> {
                        context?.resources?.getString(R.string.p2w).toString()
                    }
                    "P3W" -> {
                        context?.resources?.getString(R.string.p3w).toString()
                    }
                    "P4D" -> {
                        context?.resources?.getString(R.string.p4d).toString()
                    }
                    "P5D" -> {
                        context?.resources?.getString(R.string.p5d).toString()
                    }
                    "P6D" -> {
                        context?.resources?.getString(R.string.p6d).toString()
                    }
                    else -> {
                        ""
                    }
                }
                viewHolder.view.findViewById<TextView>(R.id.paywall_item_title).text =
                    freeTrialPeriod + ' ' + context?.resources?.getString(R.string.free)
                // Trial "P7D", price "$9.99" and period "P1M" give the p7d text, a space, free,
                // after, a space, "$9.99 / " and the p1m text, all uppercased.
                viewHolder.view.findViewById<TextView>(R.id.paywall_item_description).text =
                    (freeTrialPeriod + ' ' + context?.resources?.getString(R.string.free) + context?.resources?.getString(
                        R.string.after
                    ) + ' ' + it.product.originalPrice + ' ' + "/" + ' ' + subscriptionPeriod).uppercase()
                viewHolder.view.findViewById<TextView>(R.id.paywall_item_description)
                    .setTextColor(Color.parseColor("#FFFFFF"))
                viewHolder.view.findViewById<ImageView>(R.id.backgr)
                    .setImageResource(R.drawable.buygreen)
            } else {
                viewHolder.view.findViewById<TextView>(R.id.paywall_item_title).text =
                    subscriptionPeriod
                viewHolder.view.findViewById<TextView>(R.id.paywall_item_description).text =
                    context?.resources?.getString(R.string.total_price) + ' ' + it.product.originalPrice
                val df = DecimalFormat("0.00")
                // Keeping only digits and separators strips currency symbols and spaces: "€4,99"
                // becomes "4,99", then "4.99" below. "1,234.56" becomes "1.234.56", which
                // toFloatOrNull rejects.
                val charSet = "1234567890.,".toSet()
                Log.v("kek", it.product.priceCurrencyCode)
                val result: String = it.product.originalPrice.filter { it in charSet }
                Log.v("kek", result)

                Log.v("kek", subscriptionPeriod.filter { it.isDigit() }.replace(",", "."))
                val value = it.product.originalPrice.filter { it in charSet }
                    .replace(",", ".").toFloatOrNull()
                // The divisor comes from the digits in the localized period label, so the resource
                // text decides it. A label without digits gives null and selects the else branch.
                val periodNumber = subscriptionPeriod.filter { it.isDigit() }
                    .replace(",", ".").toFloatOrNull()
                // Price divided by the number found in the period label, if both parse
                val costEnd = if (value != null && periodNumber != null) {
                    // A value of 29.99 and a label containing "3" give about 9.996667, printed by
                    // Float.toString without rounding. A label whose digits are all zero gives
                    // Infinity.
                    var unitPrice = value / periodNumber
                    it.product.priceCurrencyCode + ' ' + unitPrice.toString()
                } else {
                    // When either number fails to parse, the cleaned price string is shown after
                    // the currency code.
                    it.product.priceCurrencyCode + ' ' + (it.product.originalPrice.filter { it in charSet }
                        .replace(",", "."))
                }
                viewHolder.view.findViewById<TextView>(R.id.paywall_item_price).text = costEnd
            }
        }
    }

    override fun getItemCount(): Int {
        return offering?.availablePackages?.size ?: 0
    }

    class PackageViewHolder(
        val view: View,
        val didChoosePackage: (Package) -> Unit
    ) :
        RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Set in onBindViewHolder. It stays null until the first bind, so a click before then
         * reaches no callback.
         */
        var item: Package? = null

        override fun onClick(v: View) {
            // Alpha drops to 0.2, then returns to 1 over 100 ms after a 100 ms delay. The callback
            // below runs at once, not after the fade.
            v.alpha = 0.2f
            v.animate().apply {
                duration = 100
                alpha(1f)
                startDelay = 100
                interpolator = LinearInterpolator()
            }.start()
            item?.let {
                didChoosePackage(it)
            }
        }

        init {
            // Registering in init makes each holder's whole card call its own onClick.
            view.setOnClickListener(this)

        }
    }

}
