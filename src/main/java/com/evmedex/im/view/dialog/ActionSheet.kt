/*
 * Shows a list of actions as a full-width, cancelable sheet at the bottom of the screen, and
 * reports the tapped action to observers. Tapping a row posts its Action to a SingleLiveData and
 * dismisses the dialog. Callers attach through observe. Data bound before the list view exists is
 * held in actions and applied when the adapter is created. After that, bind passes data straight
 * to the adapter.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.fenlenor.android.jetpack.liveData.SingleLiveData
import com.fenlenor.android.widget.recyclerView.ComponentAdapter
import com.fenlenor.android.widget.recyclerView.componentAdapter
import com.fenlenor.android.widget.recyclerView.divider
import com.fenlenor.android.widget.recyclerView.linear
import com.fenlenor.extensions.dp2px
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.evmedex.im.Constants

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class ActionSheet(context: Context, builder: BaseDialog.Builder) : BaseDialog(context, builder) {
    companion object {
        fun newBuilder() = Builder()
    }

    /**
     * Each build call creates a new ActionSheet from the same stored list.
     */
    class Builder {
        private var actions: List<Action> = ArrayList()

        fun bind(data: List<Action>): Builder {
            actions = data
            return this
        }

        fun build(context: Context): ActionSheet {
            // Touching outside the sheet or pressing back cancels it. The sheet spans the full
            // width (1f) and is anchored to the bottom.
            val builder = BaseDialog.Builder()
            builder.cancelable(true)
            builder.widthPercentage(1f)
            builder.setCanceledOnTouchOutside(true)
            builder.gravity(Gravity.BOTTOM)

            val actionSheet = ActionSheet(context, builder)

            actionSheet.bind(actions)
            return actionSheet
        }
    }

    /**
     * Carries the tapped Action to whoever called observe.
     */
    private val action = SingleLiveData<Action>()
    /**
     * Stays null until the list view is built.
     */
    private var actionAdapter: ComponentAdapter? = null
    /**
     * Pending data, applied only if bind ran before the adapter existed.
     */
    private var actions: List<Action>? = null

    /**
     * Clearing this owner's earlier observers first means repeated calls with one owner keep only
     * the latest observer.
     */
    fun observe(owner: LifecycleOwner, observer: Observer<Action>): ActionSheet {
        action.removeObservers(owner)
        action.observe(owner, observer)
        return this
    }

    fun bind(data: List<Action>): ActionSheet {
        // Before the list exists, keep the data until the adapter is created
        val adapter = actionAdapter
        if (adapter != null) {
            adapter.setData(data)
        } else {
            actions = data
        }
        return this
    }

    override fun _FrameLayout.createContentView(builder: BaseDialog.Builder): View {
        return verticalLayout {
            // Only the top corners are rounded, because the sheet meets the bottom edge.
            val radius = 8f.dp2px()
            background = rectangleDrawable {
                color = Constants.Color.WHITE
                radius {
                    topLeftRadius = radius
                    topRightRadius = radius
                }
            }
            createContentView()
        }
    }

    private fun _LinearLayout.createContentView() {
        recyclerView {
            linear()
            divider {
                color = Constants.Color.DIVIDER_GRAY
                size = 1
            }
            actionAdapter = componentAdapter {
                diff(Action::class) {
                    // An item counts as the same only if it is the same instance, not merely
                    // equal.
                    areItemsTheSame { oldData, newData -> oldData === newData }
                    // Only tag is compared, so a changed name alone does not mark the contents as
                    // different.
                    areContentsTheSame { oldData, newData -> oldData.tag == newData.tag }
                }
                itemView(Action::class) {
                    ItemVH().apply {
                        listener = {
                            action.postValue(it)
                            dismiss()
                        }
                    }
                }
                // Applies any data bound before this adapter existed.
                this@ActionSheet.actions?.let { setData(it) }
            }
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
        }
    }
}
