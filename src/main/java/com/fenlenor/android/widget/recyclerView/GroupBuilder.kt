/*
 * Collects two per-position callbacks, one giving a group name and one building a group header
 * View, and hands both to a GroupItemDecoration attached to the RecyclerView when build runs. The
 * typed variants look up the item in the adapter's data each time they are called, and they only
 * find data when the adapter is a ComponentAdapter.
 */
package com.fenlenor.android.widget.recyclerView

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenlenor.android.widget.recyclerView.itemDecoration.GroupItemDecoration
import org.jetbrains.anko.AnkoContext

@RecyclerViewMarker
class GroupBuilder(
    internal val recyclerView: RecyclerView
) {
    /**
     * Both defaults throw NotImplementedError when invoked, so each should be set before build
     * passes it on.
     */
    private var getGroupNameMethod: (Int) -> String = { throw NotImplementedError() }
    private var createGroupViewMethod: (Int) -> View = { throw NotImplementedError() }

    fun groupName(body: (Int) -> String) {
        getGroupNameMethod = body
    }

    fun <T> groupName(body: (Int,T) -> String) {
        getGroupNameMethod = {
            val data = (recyclerView.adapter as? ComponentAdapter)?.getData()
            when {
                data == null -> ""
                // Positions outside the data, such as 5 when there are three items, get an empty
                // name instead of being used as an index.
                it in 0 until data.size -> body(it, data[it] as T)
                else -> ""
            }
        }
    }

    fun groupView(body: (AnkoContext<Context>,Int) -> View) {
        createGroupViewMethod = {
            body(AnkoContext.create(recyclerView.context),it)
        }
    }

    fun <T> groupView(body: (AnkoContext<Context>,Int,T) -> View) {
        createGroupViewMethod = {
            val data = (recyclerView.adapter as? ComponentAdapter)?.getData()?.get(it) as T?
            if(data != null) {
                body(AnkoContext.create(recyclerView.context),it,data)
            }else{
                throw NullPointerException("无法获取第 $it 个元素的值")
            }
        }
    }

    fun build() {
        // Passes the lambdas held at this moment, so calling groupName or groupView after build
        // does not change the decoration.
        recyclerView.addItemDecoration(GroupItemDecoration().apply {
            setGroupNameMethod(getGroupNameMethod)
            setCreateGroupViewMethod(this@GroupBuilder.createGroupViewMethod)
        })
    }
}
