/*
 * Gives decoration subclasses position geometry. A child view is mapped to its adapter position,
 * then to a Point with its row in x and its column in y, based on the layout manager and its span
 * count. That Point is compared with computed row and column totals to tell whether an item is on
 * an edge. It also reports the visible position range and the area children may draw in, always
 * reading the currently installed layout manager and adapter.
 */
package com.fenlenor.android.widget.recyclerView.itemDecoration

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import kotlin.math.roundToInt

open class BaseItemDecoration:RecyclerView.ItemDecoration() {

    protected fun getPosition(view: View): Int = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition

    protected fun getItemCount(recyclerView: RecyclerView) = recyclerView.adapter?.itemCount ?: 0

    /**
     * Linear and all other managers count as one span, so lists and grids share the same row and
     * column arithmetic.
     */
    private fun getSpanCount(recyclerView: RecyclerView) = when(val layoutManager = recyclerView.layoutManager) {
        is GridLayoutManager -> layoutManager.spanCount
        is StaggeredGridLayoutManager -> layoutManager.spanCount
        else -> 1
    }

    protected fun getRowColumn(view: View,parent: RecyclerView): Point {
        val point = Point()
        val layoutManager = parent.layoutManager
        val position = getPosition(view)
        val spanCount = getSpanCount(parent)
        // GridLayoutManager must be checked before LinearLayoutManager because it is a subclass
        // and would otherwise take the linear branch.
        when (layoutManager) {
            is GridLayoutManager -> {
                // 需要返回当前的行列数
                val spanSizeLookup = layoutManager.spanSizeLookup
                when(layoutManager.orientation) {
                    // In a vertical grid the span group is the row and the span index is the
                    // column: with 3 spans and single-span items, position 7 gives row 2, column
                    // 1. A horizontal grid swaps the two.
                    GridLayoutManager.VERTICAL -> point.set(spanSizeLookup.getSpanGroupIndex(position,spanCount), spanSizeLookup.getSpanIndex(position,spanCount))
                    else -> point.set(spanSizeLookup.getSpanIndex(position,spanCount), spanSizeLookup.getSpanGroupIndex(position,spanCount))
                }
            }
            is LinearLayoutManager -> {
                when(layoutManager.orientation) {
                    // A vertical list puts every item in column 0 with its position as the row,
                    // and a horizontal list does the reverse.
                    LinearLayoutManager.VERTICAL -> point.set(position,0)
                    else -> point.set(0,position)
                }
            }
            is StaggeredGridLayoutManager -> {
                throw NotImplementedError()
            }
            else -> {
                point.set(position,0)
            }
        }
        return point
    }

    // 获取一共有多少行
    protected fun getTotalRows(parent: RecyclerView): Int {
        val layoutManager = parent.layoutManager
        if(layoutManager is LinearLayoutManager) {
            val itemCount = getItemCount(parent)
            val spanCount = getSpanCount(parent)
            return when(layoutManager.orientation) {
                RecyclerView.VERTICAL -> {
                    // Item count divided by spans, rounded up: 7 items in 3 spans give 2.33, which
                    // becomes 2.83 after adding 0.5 and rounds to 3 rows, while an exact 6/3 stays
                    // 2.
                    val rows = (itemCount * 1.0F / spanCount)
                    if(rows - rows.toInt() > 0) {
                        (rows + 0.5F).roundToInt()
                    }else{
                        rows.toInt()
                    }
                }
                else -> if(itemCount >= spanCount) {
                    spanCount
                }else{
                    itemCount
                }
            }
        }else{
            throw NotImplementedError()
        }
    }

    // 获取一共有多少列
    protected fun getTotalColumns(parent: RecyclerView): Int {
        val layoutManager = parent.layoutManager
        if(layoutManager is LinearLayoutManager) {
            val itemCount = getItemCount(parent)
            val spanCount = getSpanCount(parent)
            return when(layoutManager.orientation) {
                RecyclerView.VERTICAL -> if(itemCount >= spanCount) {
                    spanCount
                }else{
                    itemCount
                }
                else -> {
                    // Rounds up in the same way as rows, here counting the columns of a horizontal
                    // layout.
                    val columns = (itemCount * 1.0F / spanCount)
                    if(columns - columns.toInt() > 0) {
                        (columns + 0.5F).roundToInt()
                    }else{
                        columns.toInt()
                    }
                }
            }
        }else{
            throw NotImplementedError()
        }
    }

    // 是否为第一行
    protected fun isFirstRow(view: View,parent: RecyclerView): Boolean {
        return getRowColumn(view, parent).x == 0
    }

    // 是否为最后一行
    protected fun isLastRow(view: View,parent: RecyclerView): Boolean {
        // The last row is the total minus one, so with 7 items in 3 spans row index 2 is last. The
        // total comes from the item count, so the match holds when each item takes one span.
        return getRowColumn(view, parent).x == (getTotalRows(parent) - 1)
    }

    // 是否为第一列
    protected fun isFirstColumn(view: View,parent: RecyclerView): Boolean {
        return getRowColumn(view, parent).y == 0
    }

    // 是否为最后一列
    protected fun isLastColumn(view: View,parent: RecyclerView): Boolean {
        return getRowColumn(view, parent).y == (getTotalColumns(parent) - 1)
    }

    // 获取第一个显示出来的位置
    protected fun getFirstVisiblePosition(parent: RecyclerView): Int {
        return when (val layoutManager = parent.layoutManager) {
            is LinearLayoutManager -> layoutManager.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> {
                // A staggered grid reports one position per span, and the smallest is taken, or 0
                // when there are none.
                layoutManager.findFirstVisibleItemPositions(null).minOrNull() ?: 0
            }
            else -> 0
        }
    }

    protected fun getLastVisiblePosition(parent: RecyclerView): Int {
        return when (val layoutManager = parent.layoutManager) {
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> layoutManager.findLastVisibleItemPositions(null).maxOrNull() ?: 0
            else -> 0
        }
    }

    /**
     * With clipToPadding, children are clipped inside the padding, so the bound leaves it out;
     * otherwise the whole view area is used, in the RecyclerView's own coordinates.
     */
    protected fun getRecyclerViewBound(parent: RecyclerView) = Rect().also {
        if(parent.clipToPadding) {
            it.left = parent.paddingLeft
            it.right = parent.width - parent.paddingRight
            it.top = parent.paddingTop
            it.bottom = parent.height - parent.paddingBottom
        }else{
            it.left = 0
            it.right = parent.width
            it.top = 0
            it.bottom = parent.height
        }
    }
}
