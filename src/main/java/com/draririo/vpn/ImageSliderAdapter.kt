/*
 * Feeds a ViewPager three slides, each an image with a title and a description taken from three
 * parallel arrays by page position. The pager calls instantiateItem to inflate and fill a page and
 * add it to the container. The view itself is returned as the page key, which isViewFromObject
 * matches by identity and destroyItem removes.
 */
package com.draririo.vpn

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter

class ImageSliderAdapter(private val context: Context) : PagerAdapter() {
    private val images = arrayOf(
        R.drawable.rocket,
        R.drawable.anonymous,
        R.drawable.safety
    )

    /**
     * Strings are resolved once, when the adapter is built, so a later locale change does not
     * reach an existing adapter.
     */
    private val labels = arrayOf(
        context.resources.getString(R.string.unlimited_speed),
        context.resources.getString(R.string.full_anonim),
        context.resources.getString(R.string.safety_connect)
    )

    private val descriptions = arrayOf(
        context.resources.getString(R.string.open_acces),
        context.resources.getString(R.string.we_will_conceal),
        context.resources.getString(R.string.ecrypting)
    )

    private var inflater: LayoutInflater? = null


    /**
     * The page count comes from images alone. labels and descriptions need at least as many
     * entries, or instantiateItem indexes past their end.
     */
    override fun getCount() = images.size

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater!!.inflate(R.layout.image_slider_item, null)
        val imageView: ImageView = view.findViewById(R.id.imageView_slide)
        val label: TextView = view.findViewById(R.id.label)
        val description: TextView = view.findViewById(R.id.description)

        imageView.setImageResource(images[position])
        label.text = labels[position]
        description.text = descriptions[position]

        container.addView(view,0)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
