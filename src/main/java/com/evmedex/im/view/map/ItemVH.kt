/*
 * Builds one list row for a map location, made of a location icon, a title beside it and an
 * address below both, and binds a Location to it. onCreateView creates the views and keeps them in
 * nullable fields. render then stores the position and state and updates those views, marking only
 * the row at position 0 as selected. A click forwards the stored position and location to the
 * block passed in the constructor, but only once render has run.
 */
package com.evmedex.im.view.map

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.fenlenor.android.widget.customTextView
import com.fenlenor.android.widget.recyclerView.ComponentView
import com.fenlenor.extensions.dp2px
import com.fenlenor.extensions.setPaddingStart
import com.fenlenor.image.colorStateList
import com.fenlenor.image.stateListDrawable
import com.fenlenor.util.ContextHolder
import com.evmedex.im.Constants
import com.evmedex.im.R

import org.jetbrains.anko.constraint.layout.barrier
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ItemVH(val block: (Int, Location) -> Unit) : ComponentView<Location> {

    /**
     * Set by render and read by the click listener; while null, clicks are ignored.
     */
    private var location: Location? = null

    /**
     * These ids let the constraints refer to sibling views, so each must be distinct inside this
     * layout.
     */
    private val idImage: Int = 1

    private val idTitle: Int = 2

    private val idAddress: Int = 4

    private val idTopBottom: Int = 3

    private var image: ImageView? = null

    private var tvTitle: TextView? = null

    private var tvAddress: TextView? = null

    /**
     * -1 means nothing has been rendered yet, and the click listener checks for it.
     */
    private var position: Int = -1

    override fun onCreateView(ctx: Context): View = ctx.constraintLayout {
        layoutParams = ConstraintLayout.LayoutParams(matchParent, wrapContent)

        imageView {
            id = idImage
            image = this
            // When isSelected is true the green icon shows, otherwise the grey one; if a drawable
            // fails to load, that state simply gets no drawable.
            setImageDrawable(stateListDrawable {
                ContextCompat.getDrawable(ContextHolder.get(), R.drawable.ic_location_green_20)?.let {
                    selected(it)
                }
                ContextCompat.getDrawable(ContextHolder.get(), R.drawable.ic_location_grey_20)?.let {
                    normal(it)
                }
            })
        }.lparams(wrapContent, wrapContent) {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = idAddress
            rightToLeft = idTitle
        }

        customTextView {
            id = idTitle
            tvTitle = this
            textSize = Constants.TextSize.normal
            setTextColor(colorStateList {
                selected(Constants.Color.GREEN)
                normal(Constants.Color.BLACK)
            })
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }.lparams(wrapContent, wrapContent) {
            // A width of 0 with start and end constraints makes the title fill the space between
            // the icon and the parent's end, and constrainedWidth keeps long text inside that
            // space.
            constrainedWidth = true
            horizontalWeight = 1f
            width = 0
            topToTop = idImage
            leftToRight = idImage
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = idImage
        }
        setPaddingStart(6.dp2px())

        // The barrier sits at the lower bottom edge of the icon and the title; for example, with a
        // 20dp icon and a 24dp title, the address starts at 24dp plus its 3dp margin.
        barrier {
            id = idTopBottom
            type = Barrier.BOTTOM
            referencedIds = intArrayOf(idImage, idTitle)
        }

        customTextView {
            id = idAddress
            tvAddress = this
            textSize = Constants.TextSize.medium
            textColor = Constants.Color.BLACK
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }.lparams(wrapContent, wrapContent) {
            constrainedWidth = true
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            topToBottom = idTopBottom
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            topMargin = 3.dp2px()
            constrainedWidth = true
            horizontalWeight = 1f
            width = 0
        }

        val v = 8.dp2px()
        val h = 16.dp2px()
        // Sets 16dp on the left and right and 8dp on the top and bottom of the row.
        setPadding(h, v, h, v)

        setOnClickListener {
            if (position > -1) {
                location?.let {
                    block(position, it)
                }
            }
        }
    }

    /**
     * These helpers do nothing if onCreateView has not created the views yet.
     */
    private fun withLoc(block: ImageView.() -> Unit) {
        image?.apply(block)
    }

    private fun withTitle(block: TextView.() -> Unit) {
        tvTitle?.apply(block)
    }

    private fun withAddress(block: TextView.() -> Unit) {
        tvAddress?.apply(block)
    }

    /**
     * Only position 0 shows the selected colours (green icon and title); every other position
     * shows the normal ones.
     */
    override fun render(position: Int, state: Location) {
        this.position = position
        location = state
        withLoc {
            isSelected = position == 0
        }
        withTitle {
            isSelected = position == 0
            text = state.title
        }
        withAddress {
            text = state.address
        }
    }

}
