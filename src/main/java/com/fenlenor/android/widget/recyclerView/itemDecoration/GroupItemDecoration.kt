/*
 * Draws a header view before the first item of each group in a RecyclerView with a
 * LinearLayoutManager, and passes taps on those headers to their clickable children.
 * getItemOffsets reserves room for each header and, on its first call, hooks cache clearing and
 * touch handling onto the parent. onDrawOver lays out each header, pins it to the leading edge
 * until the next group pushes it away, and records its rect. The gesture listener hit-tests
 * against those recorded rects, so only headers drawn in the last frame can be tapped.
 */
package com.fenlenor.android.widget.recyclerView.itemDecoration

import android.graphics.Canvas
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlenor.extensions.transaction
import com.fenlenor.util.children
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A GroupMethod maps an adapter position to a value: GetGroupName gives the group key and
 * CreateGroupView builds a header for a position.
 */
typealias GroupMethod<T> = (Int)->T
typealias GetGroupName = GroupMethod<String>
typealias CreateGroupView=GroupMethod<View>

/**
 * @Description:
 *
 * 这个版本的线程不安全，因为它是共用view的，如果多个recycleView时，容易显示位置混乱
 *
 */
class GroupItemDecoration : BaseItemDecoration() {
    //是否已注册缓存清理
    private var isRegisterCacheClear = false

    //是否已注册触摸监听
    private var isRegisterTouchListener = false

    //分组方法
    private var getGroupName: GetGroupName = { TODO() }

    //创建视图视图
    private var createGroupView: CreateGroupView = { TODO() }

    //view和它的坐标
    private data class GroupViewInfo(val view:View,val rect: Rect = Rect())
    //缓存的view
    private val groupViewInfoCache = HashMap<String, GroupViewInfo>(10)

    fun setGroupNameMethod(body: GetGroupName) = this.apply { getGroupName = body }

    fun setCreateGroupViewMethod(body: CreateGroupView) = this.apply { createGroupView = body }

    private fun registerCacheClear(parent: RecyclerView) {
        // The flag is set before registering, so this runs once per decoration instance, on the
        // first RecyclerView that asks for offsets.
        if (isRegisterCacheClear) return else isRegisterCacheClear = true
        parent.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                // On detach, the cached header views and their rects are dropped, and the listener
                // removes itself.
                groupViewInfoCache.clear()
                parent.removeOnAttachStateChangeListener(this)
            }
        })
    }

    private fun registerTouchListener(recyclerView: RecyclerView){
        // Like the cache hook, this is registered once, on the first parent seen.
        if (this.isRegisterTouchListener) return
        this.isRegisterTouchListener=true

        val mGestureDetector = GestureDetector(recyclerView.context, mGestureListener);
        // Returning the detector's result intercepts the gesture once it handles a tap on a
        // header, so the item underneath does not get it.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean =
                mGestureDetector.onTouchEvent(e)
        })
    }

    // Looks up the header by group name and creates it from this position only the first time that
    // name appears, so all positions with one name share a view and a rect. The view is measured
    // again on every call, so it follows the parent's current size.
    private fun getGroupViewInfo(position: Int,parent: RecyclerView)= groupViewInfoCache.getOrPut(getGroupName(position)){ GroupViewInfo( createGroupView(position) ) }.also { measureView(it.view, parent) }

    private fun measureView(view: View, parent: RecyclerView) {
        //父视图未测量时使用的最大尺寸
        var parentWidth = parent.measuredWidth
        // The parent reads 0 before it has been measured, so a large upper bound is used instead
        // of letting the header collapse to nothing.
        if (parentWidth==0) parentWidth=0x3FFFFFFF

        var parentHeight = parent.measuredHeight
        if (parentHeight==0) parentHeight=0x3FFFFFFF

        val lp = view.layoutParams
        // With no layout params, the header may take any size up to the bound. Wrap-content is
        // capped at the parent size, match-parent takes the parent size exactly, and a fixed size
        // is used as given. For example, a match-parent width in a 1080-pixel parent measures to
        // exactly 1080.
        val widthSpec = if (lp==null)
            View.MeasureSpec.makeMeasureSpec(0x3FFFFFFF, View.MeasureSpec.AT_MOST)
        else when (lp.width) {
            wrapContent -> View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST)
            matchParent -> View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
            else -> View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
        }
        val heightSpec = if (lp==null)
            View.MeasureSpec.makeMeasureSpec(0x3FFFFFFF, View.MeasureSpec.AT_MOST)
        else when (lp.height) {
            wrapContent -> View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST)
            matchParent -> View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY)
            else -> View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
        }
        view.measure(widthSpec, heightSpec)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        registerCacheClear(parent)
        registerTouchListener(parent)

        var layoutManager = parent.layoutManager?:return
        val position = getPosition(view)
        if (position >= 0) {
        } else return
        // Only a group's first item gets an offset: position 0, or a position whose previous
        // neighbour has another group name. With names A, A, B, positions 0 and 2 get space and
        // position 1 gets none.
        if (position==0 || getGroupName(position-1) != getGroupName(position)) {
        }else return

        val groupViewInfo = getGroupViewInfo(position,parent)
        val groupView = groupViewInfo.view

        when (layoutManager) {
            is LinearLayoutManager -> {
                val isVertical = layoutManager.orientation == LinearLayoutManager.VERTICAL
                if (isVertical)
                    // The gap equals the header's measured size, on the edge where onDrawOver
                    // places it.
                    outRect.top = groupView.measuredHeight
                else
                    outRect.left = groupView.measuredWidth
            }
            else -> TODO()
        }
    }

    // Passes each child along with the one after it. For the last child the index is out of range,
    // and ViewGroup.getChildAt then gives null.
    private fun foreachChildView(recyclerView: RecyclerView, body: (View, View?) -> Unit) {
        for (i in 0 until recyclerView.childCount)
            body(recyclerView.getChildAt(i), recyclerView.getChildAt(i + 1))
    }

    private val mGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            findTouchView(e)?.let {
                if (it.isLongClickable)
                    it.performLongClick()
            }
        }

        // Any tap inside a header is reported as handled, even when no clickable view was found,
        // so the interceptor swallows it.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return findTouchView(e)?.let {
                if (it.isClickable) it.performClick()
                true
            } ?: false
        }

        private fun findTouchView(e: MotionEvent):View?{
            // Finds the first header whose rect from the last onDrawOver holds the rounded touch
            // point; cleared rects never match.
            val groupViewInfo = groupViewInfoCache.values.firstOrNull { it.rect.contains(e.x.roundToInt(), e.y.roundToInt()) } ?: return null
            var selectView : View? = groupViewInfo.view
            var offsetX = groupViewInfo.rect.left.toFloat()
            var offsetY = groupViewInfo.rect.top.toFloat()
            // Walks down the hierarchy and keeps the summed offset of the current view, so each
            // child's bounds can be compared with the raw touch point. If no child qualifies, the
            // current view is the result.
            while (selectView is ViewGroup) {
                //在触摸点下可点击且可见的子视图中，取z最高的
                selectView = selectView.children
                        .filter {
                            // Child bounds are shifted by the drawn offset of their parent, because
                            // the child's left and top are relative to that parent.
                            e.x in (it.left + it.translationX + offsetX)..(it.right + it.translationX + offsetX)
                                    &&
                                    e.y in (it.top + it.translationY + offsetY)..(it.bottom + it.translationY + offsetY)
                        }.filter { (it.isClickable || it.isLongClickable) && it.visibility == View.VISIBLE }
                        .maxByOrNull { it.z }
                        ?: return selectView
                // For example, a header rect at left 0 and a child at left 20 with translationX 5
                // give offsetX 25 when testing that child's own children.
                offsetX += selectView.left + selectView.translationX
                offsetY += selectView.top + selectView.translationY
            }
            return selectView
        }

    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager ?: return
        // Rects are emptied first so headers that are no longer drawn cannot be hit.
        groupViewInfoCache.values.forEach { it.rect.setEmpty() }
        // Any other layout manager takes the horizontal branch.
        val isVertical = when (layoutManager) {
            is LinearLayoutManager -> layoutManager.orientation == LinearLayoutManager.VERTICAL
            else -> false
        }

        val bounds = Rect()
        val nextBounds = Rect()

        var preGroupName: String
        var curGroupName = ""

        foreachChildView(parent) { view, nextView ->
            val pos = getPosition(view)
            if (pos >= 0) {
            } else return@foreachChildView
            preGroupName = curGroupName
            curGroupName = getGroupName(pos)
            // Children are scanned in order and a header is drawn only where the name changes from
            // the previous child, so each visible group gets one header, at its first visible
            // child.
            if (preGroupName == curGroupName) return@foreachChildView

            // Adding translation keeps headers with their items while items animate.
            val x = view.translationX.roundToInt()
            val y = view.translationY.roundToInt()
            parent.getDecoratedBoundsWithMargins(view, bounds)

            val groupViewInfo = getGroupViewInfo(pos,parent)
            val groupViewHeight = groupViewInfo.view.measuredHeight
            val groupViewWidth = groupViewInfo.view.measuredWidth
            val groupRect = groupViewInfo.rect

            if (isVertical) {
                groupRect.left = bounds.left + x
                // The width is capped at the item's right edge.
                groupRect.right = min(bounds.right + x, groupRect.left + groupViewWidth)
                // Clamping top to 0 pins the header to the top while its first item scrolls off.
                groupRect.top = max(bounds.top + y, 0)
                groupRect.bottom = groupRect.top + groupViewHeight
                if (nextView != null) {
                    // When the next position starts another group, the header is pushed up so its
                    // bottom never passes that item's top. For example, an item top of -30 with a
                    // header height of 40 gives 0..40, and a next item at top 25 turns that into
                    // -15..25.
                    if (curGroupName == getGroupName(pos + 1)) {
                        //do nothing
                    } else {
                        parent.getDecoratedBoundsWithMargins(nextView, nextBounds)
                        groupRect.bottom = min(groupRect.bottom, nextBounds.top + nextView.translationY.roundToInt())
                        groupRect.top = groupRect.bottom - groupViewHeight
                    }
                }
            } else {
                // Same rules along the x axis: the height is capped at the item, left is pinned at
                // 0, and the next group pushes the header to the left.
                groupRect.top = bounds.top + y
                groupRect.bottom = min(bounds.bottom + y, groupRect.top + groupViewHeight)
                groupRect.left = max(bounds.left + x, 0)
                groupRect.right = groupRect.left + groupViewWidth
                if (nextView != null) {
                    if (curGroupName == getGroupName(pos + 1)) {
                        //do nothing
                    } else {
                        parent.getDecoratedBoundsWithMargins(nextView, nextBounds)
                        groupRect.right = min(groupRect.right, nextBounds.left + nextView.translationX.roundToInt())
                        groupRect.left = groupRect.right - groupViewWidth
                    }
                }
            }
            // The shared view is laid out at its rect, then drawn with the canvas translated to
            // that corner inside canvas.transaction, because draw paints from the view's own
            // origin.
            groupViewInfo.view.layout(groupRect.left, groupRect.top, groupRect.right, groupRect.bottom)
            canvas.transaction {
                canvas.translate(groupRect.left.toFloat(), groupRect.top.toFloat())
                groupViewInfo.view.draw(canvas)
            }
        }
    }
}
