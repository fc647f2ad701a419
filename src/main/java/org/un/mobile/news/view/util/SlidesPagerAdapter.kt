/*
 * A ViewPager adapter that inflates one page per slide, with a title and an image loaded through
 * Glide. Each page root carries a Holder under HOLDER_TAG, recording its position and the slide it
 * shows. After setSlides calls notifyDataSetChanged, getItemPosition compares each laid-out page
 * with the new list. A page whose slide changed is updated in place: the title is swapped and the
 * new image is preloaded, then applied only if the page still holds that slide. Pages with no
 * valid position or no size yet return POSITION_NONE, so the pager rebuilds them.
 */
package org.un.mobile.news.view.util

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.un.mobile.news.R

class SlidesPagerAdapter(
    private var slides: List<Slide>,
    private val callback: ((Int) -> Unit)? = null
) : PagerAdapter() {

    fun setSlides(slides: List<Slide>) {
        // Slide is a data class, so a list with equal contents counts as unchanged and no refresh
        // is triggered.
        if (this.slides == slides) {
            return
        }
        this.slides = slides
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val slideView = LayoutInflater.from(container.context)
            .inflate(R.layout.layout_main_page_view_pager_item, container, false)
        // A position past the end shows the last slide; for example, position 5 with 3 slides
        // shows index 2.
        val slide = slides.getOrElse(position) { slides.last() }
        val imageView = slideView.findViewById<AppCompatImageView>(R.id.layout_main_view_pager_item_image)
        val textView = slideView.findViewById<AppCompatTextView>(R.id.layout_main_view_pager_item_title)
        Glide.with(container.context)
            .load(slide.image)
            .into(imageView)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val holder = Holder(position, slide, imageView, textView)
        // The click listener is only installed when a callback exists, which the `!!` in
        // clickListener relies on.
        if (callback != null) {
            // This id is the same as the image view's, so the holder is also tagged on the clicked
            // view, where clickListener reads it.
            with(slideView.findViewById<View>(R.id.layout_main_view_pager_item_image)) {
                setTag(HOLDER_TAG, holder)
                setOnClickListener(clickListener)
            }
        }
        textView.text = slide.title
        slideView.setTag(HOLDER_TAG, holder)
        container.addView(slideView, 0)
        return slideView
    }

    private data class Holder(
        val position: Int,
        val slide: Slide,
        val imageView: ImageView,
        val textView: TextView
    )

    companion object {

        data class Slide(
            val title: String,
            val image: String
        )

    }

    /**
     * instantiateItem returns the page view itself, so the page key and the view are the same
     * object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` == view
    }

    override fun getItemPosition(`object`: Any): Int {
        val view = `object` as View
        val holder = view.getTag(HOLDER_TAG) as Holder
        // A page is kept only if its position is still in range and its image has been laid out,
        // because preload needs a real size. For example, if the list shrinks from 5 to 3, the
        // page at position 4 gets POSITION_NONE.
        return if (holder.position < slides.size &&
            holder.imageView.width != 0 &&
            holder.imageView.height != 0
        ) {
            // Equal slides, compared by title and image, leave the page untouched.
            if (slides[holder.position] != holder.slide) {
                holder.textView.text = slides[holder.position].title
                Glide.with(holder.imageView.context)
                    .load(slides[holder.position].image)
                    .addListener(object : RequestListener<Drawable> {
                        // This captures the new slide instance when the request starts, for the
                        // identity check made once the image is ready.
                        val slide: Slide = slides[holder.position]

                        // Returning true marks the failure as handled, and the page keeps its
                        // current image.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean = true

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (resource != null) {
                                holder.imageView.rootView.apply {
                                    rootView.postOnAnimation {
                                        // Only apply the image if the page still shows the slide it was loaded for
                                        val nextHolder =
                                            view.getTag(HOLDER_TAG) as Holder
                                        // The check uses identity, so a load started for an
                                        // earlier list is dropped once a newer holder is tagged.
                                        if (nextHolder.slide === slide) {
                                            holder.imageView.setImageDrawable(resource)
                                        }
                                    }
                                }
                            }
                            // Returning true stops Glide from passing the resource to the preload
                            // target; the drawable is set by hand above.
                            return true
                        }
                    })
                    .preload(holder.imageView.width, holder.imageView.height)
                // The tag is replaced so that later comparisons, here and at the identity check,
                // see the new slide.
                view.setTag(
                    HOLDER_TAG,
                    Holder(
                        holder.position,
                        slides[holder.position],
                        holder.imageView,
                        holder.textView
                    )
                )
            }
            PagerAdapter.POSITION_UNCHANGED
        } else {
            PagerAdapter.POSITION_NONE
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return slides.size
    }

    /**
     * A single lazily created listener is shared by all pages; a click on a view without a Holder
     * reports position 0.
     */
    private val clickListener: View.OnClickListener by lazy {
        View.OnClickListener {
            val holder = it?.getTag(HOLDER_TAG) as? Holder
            callback!!.invoke(holder?.position ?: 0)
        }
    }

}
