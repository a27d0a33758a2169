/*
 * Row view for a list of Action items: one full-width, centered text label that shows the action's
 * name and reports taps through listener. onCreateView builds the row and keeps the label, and
 * render fills it for each bound position.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenlenor.android.widget.customTextView
import com.fenlenor.android.widget.recyclerView.ComponentView
import com.fenlenor.extensions.dp2px
import com.evmedex.im.Constants
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ItemVH : ComponentView<Action> {
    var listener: ((Action) -> Unit)? = null
    /**
     * Set in onCreateView; render does nothing while it is still null.
     */
    private var tvName: TextView? = null
    override fun onCreateView(ctx: Context): View {
        return ctx.run {
            verticalLayout {
                layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                customTextView {
                    tvName = this
                    padding = 12.dp2px()
                    setTextColor(Constants.Color.BLACK_101426)
                    textSize = Constants.TextSize.normal
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
                }
            }
        }
    }

    override fun render(position: Int, state: Action) {
        tvName?.apply {
            text = state.name
            // The click handler is replaced on every render, so a reused row reports the Action it
            // currently shows; with a null listener taps do nothing.
            this.setOnClickListener {
                listener?.invoke(state)
            }
        }

    }

}
