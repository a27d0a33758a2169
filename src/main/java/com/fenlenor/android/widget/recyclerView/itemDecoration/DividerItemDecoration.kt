/*
 * Reserves fixed-size gaps between RecyclerView items and paints one drawable into them.
 * getItemOffsets sets aside gap space for each item according to the kind of layout manager.
 * onDraw walks the attached children, reads each child's decorated bounds and passes them to
 * drawGridDivider or drawLinearDivider, which paint strips along the edges of those bounds. The
 * setters return the decoration itself so calls can be chained, and their values are read again on
 * every layout and draw pass. A size of zero or less turns off both reserving and drawing.
 */
package com.fenlenor.android.widget.recyclerView.itemDecoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.fenlenor.extensions.transaction
import com.fenlenor.image.colorDrawable
import com.fenlenor.util.children
import kotlin.math.roundToInt

class DividerItemDecoration: BaseItemDecoration(){
    private var dividerDrawable:Drawable = colorDrawable(Color.TRANSPARENT)
    private var dividerSize = 0
    /**
     * When true, each strip runs across the whole bound from getRecyclerViewBound along its length
     * instead of only along the item's own edge.
     */
    private var dividerFull = false

    fun setDividerSize(size:Int): DividerItemDecoration {
        this.dividerSize = size
        return this
    }

    fun setDividerColor(color:Int): DividerItemDecoration {
        return setDividerDrawable(colorDrawable(color))
    }

    fun setDividerDrawable(drawable: Drawable): DividerItemDecoration {
        this.dividerDrawable = drawable
        return this
    }

    fun isDividerFull(full: Boolean): DividerItemDecoration {
        this.dividerFull = full
        return this
    }

    override fun getItemOffsets(
        outRect: Rect, view: View,
        parent: RecyclerView, state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // A size of zero or less leaves outRect exactly as super set it.
        if (dividerSize <= 0) return
        val layoutManager = parent.layoutManager ?: return
        // GridLayoutManager is a subclass of LinearLayoutManager, so it must be tested first; if
        // the branches were swapped, grids would get the linear rules.
        when(layoutManager) {
            is GridLayoutManager -> {
                // Every grid cell reserves a gap on its bottom and right, and only a first-column
                // cell also reserves one on its left, so two neighbouring cells share a single
                // divider width instead of two.
                outRect.bottom = dividerSize
                outRect.right = dividerSize
                if (isFirstColumn(view, parent)) {
                    outRect.left = dividerSize
                }
            }
            is LinearLayoutManager -> {
                if (layoutManager.orientation == RecyclerView.VERTICAL) {
                    // Vertical lists get only a bottom gap, so the first item has no divider above
                    // it.
                    outRect.bottom = dividerSize
                } else {
                    outRect.right = dividerSize
                    if (isFirstColumn(view, parent)) {
                        outRect.left = dividerSize
                    }
                }
            }
            is StaggeredGridLayoutManager -> {
                throw NotImplementedError()
            }
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (dividerSize <= 0) return
        val layoutManager = parent.layoutManager ?: return
        canvas.transaction {
            val recyclerViewBound = getRecyclerViewBound(parent)
            // With clipToPadding on, dividers of items that have scrolled into the padding are cut
            // off at the bound from getRecyclerViewBound.
            if (parent.clipToPadding) {
                canvas.clipRect(recyclerViewBound)
            }
            // One Rect is reused for all children, and getDecoratedBoundsWithMargins overwrites it
            // for each child.
            val decoratedBoundsWithMargins = Rect()
            parent.children.forEach {
                // These bounds include the offsets from getItemOffsets, so strips measured from
                // their edges fall inside the reserved gaps.
                layoutManager.getDecoratedBoundsWithMargins(it, decoratedBoundsWithMargins)
                when(layoutManager) {
                    is GridLayoutManager ->{
                        //第一列需要绘制左侧分割线
                        drawGridDivider(canvas, it, decoratedBoundsWithMargins, parent, recyclerViewBound)
                    }
                    is LinearLayoutManager ->{
                        drawLinearDivider(canvas, it, decoratedBoundsWithMargins, parent, recyclerViewBound)
                    }
                    is StaggeredGridLayoutManager ->  {
                        throw NotImplementedError()
                    }
                }
            }
        }
    }

    private fun drawGridDivider(
        canvas: Canvas, view: View,
        decoratedBound: Rect, parent: RecyclerView,
        parentRect: Rect
    ) {
        // Adding the translation keeps dividers moving with items while the items are translated;
        // for example, translationX 2.6 rounds to 3.
        val translationX = view.translationX.roundToInt()
        val translationY = view.translationY.roundToInt()
        if (isFirstColumn(view, parent)) {
            //左侧缩进
            val l = decoratedBound.left + translationX
            // With a left edge of 100, translationX 3 and size 4, the strip spans 103 to 107.
            val r = l + dividerSize
            val t = if (dividerFull) parentRect.top else decoratedBound.top + translationY
            val b = if (dividerFull) parentRect.bottom else decoratedBound.bottom + translationY
            dividerDrawable.setBounds(l, t, r, b)
            dividerDrawable.draw(canvas)
        }
        //右侧
        val r = decoratedBound.right + translationX
        // The strip is measured inward from the right edge: with right 300, translation 0 and size
        // 4, it spans 296 to 300.
        val l = r - dividerSize
        val t = if (dividerFull) parentRect.top else decoratedBound.top + translationY
        val b = if (dividerFull) parentRect.bottom else decoratedBound.bottom + translationY
        dividerDrawable.setBounds(l, t, r, b)
        dividerDrawable.draw(canvas)

        //底部
        val bo = decoratedBound.bottom + translationY
        // The bottom strip ends at the bottom of the bounds and rises by dividerSize into the
        // reserved gap.
        val to = bo - dividerSize
        val lo = if (dividerFull) parentRect.left else decoratedBound.left + translationX
        val ro = if (dividerFull) parentRect.right else decoratedBound.right + translationX
        dividerDrawable.setBounds(lo, to, ro, bo)
        dividerDrawable.draw(canvas)
    }

    private fun drawLinearDivider(
        canvas: Canvas, view: View,
        decoratedBound: Rect, parent: RecyclerView,
        parentRect: Rect
    ) {
        val translationX = view.translationX.roundToInt()
        val translationY = view.translationY.roundToInt()
        // This cast holds because onDraw calls this method only in its LinearLayoutManager branch,
        // and grids are taken by the branch before it.
        val layoutManager = parent.layoutManager as LinearLayoutManager
        if (layoutManager.orientation == RecyclerView.HORIZONTAL) {
            if (isFirstColumn(view, parent)) {
                //左侧缩进
                val l = decoratedBound.left + translationX
                val r = l + dividerSize
                val t = if (dividerFull) parentRect.top else decoratedBound.top + translationY
                val b = if (dividerFull) parentRect.bottom else decoratedBound.bottom + translationY
                dividerDrawable.setBounds(l, t, r, b)
                dividerDrawable.draw(canvas)
            }

            //右侧
            val rh = decoratedBound.right + translationX
            val lh = rh - dividerSize
            val th = if (dividerFull) parentRect.top else decoratedBound.top + translationY
            val bh = if (dividerFull) parentRect.bottom else decoratedBound.bottom + translationY
            dividerDrawable.setBounds(lh, th, rh, bh)
            dividerDrawable.draw(canvas)
            // Horizontal lists stop here, while vertical lists fall through and draw only a bottom
            // strip.
            return
        }
        //底部
        val lv = if (dividerFull) parentRect.left else decoratedBound.left + translationX
        val rv = if (dividerFull) parentRect.right else decoratedBound.right + translationX
        // With bottom 500, translationY -10 and size 2, the strip spans 488 to 490.
        val bv = decoratedBound.bottom + translationY
        val tv = bv - dividerSize
        dividerDrawable.setBounds(lv, tv, rv, bv)
        dividerDrawable.draw(canvas)
    }

}
