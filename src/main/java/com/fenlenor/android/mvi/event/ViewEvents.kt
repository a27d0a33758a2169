/*
 * Turns Android view listener callbacks into cold Kotlin Flows of Event objects for an MVI layer.
 * Each generic function takes a createEvent factory and builds its flow through toFlow. Collecting
 * the flow registers a listener and hands each callback's event to safeOffer. Cancelling the
 * collection lets awaitClose unregister that listener. Each overload without arguments fills in a
 * concrete Event type. The attach, focus and checked flows first emit the view's current state, so
 * a new collector starts from it.
 */
package com.fenlenor.android.mvi.event

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.fenlenor.coroutines.safeOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

/**
 * callbackFlow requires its block to end suspended in awaitClose, which is why every builder below
 * ends with one. conflate keeps only the newest pending event when the collector is slow, so
 * bursts of scroll or text events may skip values. flowOn(Main) runs listener registration and
 * removal on the main thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <E : Event> toFlow(block: suspend ProducerScope<E>.() -> Unit): Flow<E> =
  callbackFlow(block)
    .conflate()
    .flowOn(Dispatchers.Main)

fun <E : Event> View.attachStateChangedEvents(createEvent: (Boolean) -> E): Flow<E> =
  toFlow {
    // Uses an add/remove listener pair, so several collectors of the same view can each hold their
    // own listener.
    val listener = object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        safeOffer(createEvent(true))
      }

      override fun onViewDetachedFromWindow(v: View) {
        safeOffer(createEvent(false))
      }
    }
    addOnAttachStateChangeListener(listener)
    awaitClose { removeOnAttachStateChangeListener(listener) }
  }
    // The current state is emitted first
    .onStart { emit(createEvent(isAttachedToWindow)) }

fun View.attachStateChangedEvents(): Flow<AttachStateChangedEvent> =
  attachStateChangedEvents { AttachStateChangedEvent(this, it) }

fun <E : Event> View.clickEvents(createEvent: () -> E): Flow<E> = toFlow {
  // A View holds a single click listener, so collecting replaces any listener already set.
  // Clearing it on close removes whatever listener is present at that moment.
  setOnClickListener { safeOffer(createEvent()) }
  awaitClose { setOnClickListener(null) }
}

fun View.clickEvents(): Flow<ClickEvent> =
  clickEvents { ClickEvent(this) }

fun <E : Event> View.longClickEvents(createEvent: () -> E): Flow<E> = toFlow {
  // Returning true marks the long press as consumed.
  setOnLongClickListener { safeOffer(createEvent());true }
  awaitClose { setOnLongClickListener(null) }
}

fun View.longClickEvents(): Flow<LongClickEvent> =
  longClickEvents { LongClickEvent(this) }

fun <E : Event> View.focusChangedEvents(createEvent: (Boolean) -> E): Flow<E> = toFlow {
  // Like clicks, this replaces the view's single focus listener and nulls it on close.
  setOnFocusChangeListener { _, focused -> safeOffer(createEvent(focused)) }
  awaitClose { setOnFocusChangeListener(null) }
}.onStart { this@focusChangedEvents.isFocused.let { focused -> emit(createEvent(focused)) } }

fun View.focusChangedEvents(): Flow<FocusChangedEvent> =
  focusChangedEvents { FocusChangedEvent(this, it) }

fun <E : Event> View.scrollEvents(createEvent: (Int, Int, Int, Int) -> E): Flow<E> =
  toFlow {
    // View.setOnScrollChangeListener holds one listener and gives the new and previous scroll
    // positions directly.
    setOnScrollChangeListener { _, scrollX, scrollY, oldScrollX, oldScrollY ->
      safeOffer(createEvent(scrollX, scrollY, oldScrollX, oldScrollY))
    }
    awaitClose { setOnScrollChangeListener(null) }
  }

fun View.scrollEvents(): Flow<ScrollEvent> =
  scrollEvents { scrollX, scrollY, oldScrollX, oldScrollY -> ScrollEvent(this, scrollX, scrollY, oldScrollX, oldScrollY) }

fun <E : Event> TextView.textChangedEvents(createEvent: (CharSequence) -> E): Flow<E> =
  toFlow {
    val listener = object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable) {
        // createEvent receives the Editable that was passed in. No copy is made here, so later
        // edits may show through it.
        safeOffer(createEvent(s))
      }
    }
    addTextChangedListener(listener)
    awaitClose { removeTextChangedListener(listener) }
  }

fun TextView.textChangedEvents(): Flow<TextChangedEvent> =
  textChangedEvents { text -> TextChangedEvent(this, text) }

fun <E : Event> CompoundButton.checkedChangeEvents(createEvent: (Boolean) -> E): Flow<E> =
  toFlow {
    // Because of the onStart below, an unchecked box emits false at once, then true after the user
    // checks it.
    setOnCheckedChangeListener { _, isChecked ->
      safeOffer(createEvent(isChecked))
    }
    awaitClose { setOnCheckedChangeListener(null) }
  }.onStart { this@checkedChangeEvents.isChecked.let { checked -> emit(createEvent(checked)) } }

fun CompoundButton.checkedChangeEvents(): Flow<CheckedChangeEvent> =
  checkedChangeEvents { CheckedChangeEvent(this, it) }

fun <E : Event> RecyclerView.scrollEvents(createEvent: (Int, Int, Int, Int) -> E): Flow<E> =
  toFlow {
    val listener = object : RecyclerView.OnScrollListener() {
      // The previous offsets start at 0, so the first event reports old values of 0 even if the
      // list was already scrolled.
      private var oldScrollX = 0
      private var oldScrollY = 0
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val scrollX = recyclerView.computeHorizontalScrollOffset()
        val scrollY = recyclerView.computeVerticalScrollOffset()
        // The event is built before the fields are updated, so it carries both the new offsets and
        // the previous ones.
        safeOffer(createEvent(scrollX, scrollY, oldScrollX, oldScrollY))
        oldScrollX = scrollX
        oldScrollY = scrollY
      }
    }
    this@scrollEvents.addOnScrollListener(listener)
    awaitClose { this@scrollEvents.removeOnScrollListener(listener) }
  }

fun RecyclerView.scrollEvents(): Flow<ScrollEvent> =
  scrollEvents { scrollX, scrollY, oldScrollX, oldScrollY -> ScrollEvent(this, scrollX, scrollY, oldScrollX, oldScrollY) }

/**
 * Reports raw RecyclerView scroll state ints such as SCROLL_STATE_IDLE, with no initial emission.
 */
fun <E : Event> RecyclerView.scrollStateEvents(createEvent: (Int) -> E): Flow<Event> =
  toFlow {
    val listener = object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        safeOffer(createEvent(newState))
      }
    }
    this@scrollStateEvents.addOnScrollListener(listener)
    awaitClose { this@scrollStateEvents.removeOnScrollListener(listener) }
  }

fun RecyclerView.scrollStateEvents(): Flow<Event> =
  scrollStateEvents { newState -> ScrollStateEvent(this, newState) }

fun <E : Event> RecyclerView.scrollPlaceEvents(createEvent: (Boolean, Boolean) -> E): Flow<E> =
  toFlow {
    val listener = object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only settled positions count, so nothing is sent while dragging or flinging.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          val manager = this@scrollPlaceEvents.layoutManager

          val firstVisibleItemPosition: Int
          val lastVisibleItemPosition: Int
          val visibleItemPositions = when (manager) {
            is LinearLayoutManager -> Pair(
              manager.findFirstVisibleItemPosition(),
              manager.findLastVisibleItemPosition()
            )
            is GridLayoutManager -> Pair(
              manager.findFirstVisibleItemPosition(),
              manager.findLastVisibleItemPosition()
            )
            is StaggeredGridLayoutManager -> Pair(
              manager.findFirstVisibleItemPositions(null).minOrNull() ?: 0,
              manager.findLastVisibleItemPositions(null).maxOrNull() ?: 0
            )
            else -> throw RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager")
          }
          firstVisibleItemPosition = visibleItemPositions.first
          lastVisibleItemPosition = visibleItemPositions.second

          // With 20 items, first visible 0 and last visible 5, this gives isTop true and isBottom
          // false.
          val isTop = firstVisibleItemPosition == 0

          // With an empty adapter the last position is NO_POSITION (-1) and itemCount - 1 is -1,
          // so isBottom is true.
          val isBottom = lastVisibleItemPosition == manager!!.itemCount - 1
          safeOffer(createEvent(isTop, isBottom))
        }
      }
    }
    this@scrollPlaceEvents.addOnScrollListener(listener)
    awaitClose { this@scrollPlaceEvents.removeOnScrollListener(listener) }
  }

fun RecyclerView.scrollPlaceEvents(): Flow<ScrollPlaceEvent> =
  scrollPlaceEvents { isFirst, isLast -> ScrollPlaceEvent(this, isFirst, isLast) }
