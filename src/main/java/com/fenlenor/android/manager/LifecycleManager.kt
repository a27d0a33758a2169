/*
 * Mirrors the lifecycle of Activities, and of Fragments hosted by a FragmentActivity, in one tree.
 * Task group nodes hold Activity records, and layer group nodes, keyed by container id, hold
 * Fragment records under their parent Activity or Fragment. Application and FragmentManager
 * callbacks feed events into pooled records. Each change runs onTreeChanged, which moves visible
 * nodes to the front, notifies the registered listeners and schedules a debounced text dump of the
 * tree. Queries such as topActivity, getTopFragments and the finish helpers walk this tree, so
 * they only see owners whose creation was observed after init registered the callbacks.
 */
package com.fenlenor.android.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.fenlenor.android.Disposable
import com.fenlenor.android.fragment.BaseFragment
import com.fenlenor.android.fragment.OnFragmentVisibilityChangedListener
import com.fenlenor.dataStructure.Tree
import com.fenlenor.functional.Optional
import com.fenlenor.functional.getOrDefault
import com.fenlenor.functional.partially2
import com.fenlenor.log.Logger
import com.fenlenor.util.AppUtil
import com.fenlenor.util.Pools

/**
 * Acts as its own Runnable: run() is the delayed dump task that onTreeChanged posts to the main
 * looper and cancels again.
 */
object LifecycleManager : Runnable {
    /**
     * * 化简树形结构至纯文本显示,考虑到树形结构会出现深度过深或过多的可能最终输出可能过于冗长
     * * 因此尽量减少内部显示的空间用量
     *
     * * The tree structure is simplified to plain text display,
     * * considering that the tree structure may be too deep or too complex,
     * * the final output may be too long.
     */
    private const val baseIndent = "  "
    private const val doubleIndent = "$baseIndent$baseIndent"

    /**
     * The only owner of all records; nodes are added by the lifecycle callbacks and removed from
     * inside each record's onChanged block once it reports destroyed.
     */
    private val mTree = Tree()
    /**
     * Bound to the main looper, so the dump in run() always executes on the main thread, however
     * onTreeChanged was reached.
     */
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Read by onTreeChanged on every change; when false, any pending dump is still cancelled but
     * no new one is posted.
     */
    private var isPrintDumpWhenLifecycleChanged: Boolean = AppUtil.debugMode
    private val mActivityLifecycleListeners: ArrayList<(Activity, Lifecycle.Event) -> Unit> =
        ArrayList()
    private val mFragmentLifecycleListeners: ArrayList<(Fragment, Lifecycle.Event) -> Unit> =
        ArrayList()

    /**
     * Must be called before any Activity is created, because fragment tracking is only wired up
     * from onActivityCreated.
     */
    fun init(app: Application) = apply {
        app.registerActivityLifecycleCallbacks(ActivityLifecycleCallback)
    }

    /**
     * 当发生变化时候输出当前结构
     */
    fun isPrintDumpWhenLifecycleChanged(print: Boolean) = apply {
        isPrintDumpWhenLifecycleChanged = print
    }

    /**
     * added [mActivityLifecycleListeners]
     */
    fun addActivityLifecycleListener(listener: (Activity, Lifecycle.Event) -> Unit): Disposable {
        // The list is also the lock object; callLifecycleListener and LifecycleListenerDisposable
        // synchronize on the same instance. Adding an equal lambda twice keeps a single entry.
        synchronized(mActivityLifecycleListeners) {
            if (!mActivityLifecycleListeners.contains(listener)) {
                mActivityLifecycleListeners.add(listener)
            }
        }

        // A second registration of the same listener returns a new Disposable over the same single
        // entry, so disposing either one removes it for both.
        return LifecycleListenerDisposable(mActivityLifecycleListeners, listener)
    }

    /**
     * 需要是[BaseFragment]才能在可见性变化后得到正确的状态
     * added [mFragmentLifecycleListeners]
     */
    fun addFragmentLifecycleListener(listener: (Fragment, Lifecycle.Event) -> Unit): Disposable {
        synchronized(mFragmentLifecycleListeners) {
            if (!mFragmentLifecycleListeners.contains(listener)) {
                mFragmentLifecycleListeners.add(listener)
            }
        }

        return LifecycleListenerDisposable(mFragmentLifecycleListeners, listener)
    }

    /**
     * 所有活动的Activity数量(来自树中的Activity的数量)
     * size of all active Activity in tree
     */
    val activitySize: Int
        get() {
            var size = 0
            // The block answers true for every node, so the whole tree is counted; group nodes
            // hold GroupRecord and are skipped by the type check.
            mTree.bfs {
                val content = this.content
                if (content is LifecycleRecord<*> && content.owner is Activity) {
                    size++
                }
                true
            }

            return size
        }

    /**
     * 所有活动的Fragment数量(包括ChildFragment,来自树中的Fragment的数量)
     * size of all active Fragment(include ChildFragment) in tree
     */
    val fragmentSize: Int
        get() {
            var size = 0
            mTree.bfs {
                val content = this.content
                if (content is LifecycleRecord<*> && content.owner is Fragment) {
                    size++
                }
                true
            }

            return size
        }

    /**
     * 获取顶层活动的Activity
     * Dfs Tree，find top activity from it
     */
    val topActivity: Optional<Activity>
        get() {
            var activity: Activity? = null
            // Depth-first over a tree whose visible branches onTreeChanged keeps at the front, so
            // the first resumed Activity met is the most recently shown one. Example: with task A
            // holding [Main*, Login], Main is returned. The block answers false at that match.
            mTree.dfs {
                val content = this.content
                if (content is LifecycleRecord<*>) {
                    if (content.isVisible) {
                        val value = content.owner
                        if (value is Activity) {
                            activity = value
                            return@dfs false
                        }
                    }
                }

                true
            }

            return Optional.ofNullable(activity)
        }

    /**
     * 获取最底层的一个Activity
     * get first Activity in tree
     */
    val baseActivity: Activity
        get() {
            // If no Activity record exists the block never assigns, and reading the lateinit below
            // throws UninitializedPropertyAccessException.
            lateinit var activity: Activity
            mTree.bfs {
                val content = this.content
                if (content is LifecycleRecord<*>) {
                    val value = content.owner
                    if (value is Activity) {
                        activity = value
                        return@bfs false
                    }
                }

                true
            }

            return activity
        }

    /**
     * 结束指定的Activity
     * finish activity by filter
     */
    fun finishActivity(isFinish: (activity: Activity) -> Boolean) {
        // Calls finish() only; the node leaves the tree later, when the Activity reports
        // ON_DESTROY.
        mTree.dfs {
            val content = this.content
            if (content is LifecycleRecord<*>) {
                val value = content.owner
                if (value is Activity && isFinish(value)) {
                    value.finish()
                }
            }

            true
        }
    }

    /**
     * 结束所有的Activity
     * finished all Activity
     */
    fun finishAllActivity() {
        finishActivity { true }
    }

    /**
     * 结束[exceptActivity]以外的Activity
     * finished all activities in tree except[exceptActivity]
     */
    fun finishActivityExcept(exceptActivity: Activity) {
        finishActivity { activity -> activity != exceptActivity }
    }

    /**
     * 结束到[activity]的Activity
     * finished all activities in tree when start Activity to [activity]
     */
    fun finishActivityUntil(activity: Activity) {
        // Relies on the depth-first order of finishActivity. Example: for order [C, B, A] and
        // activity B, C is finished, the flag flips at B, so B and A are kept.
        var isFinish = true
        finishActivity {
            if (it == activity) {
                isFinish = false
            }

            isFinish
        }
    }

    /**
     * 结束树中位于[activity]右侧的同级Activity
     * finished sibling activities on the right of [activity] in tree
     */
    fun finishActivityWhen(activity: Activity) {
        findLifecycleNode(activity)
            ?.let {
                // Only siblings under the same parent are visited, which for an Activity is its
                // task group; nodes to its left and in other tasks are untouched.
                var rightSiblingNode = it.rightSiblingNode

                while (rightSiblingNode != null) {
                    val content = rightSiblingNode.content
                    if (content is LifecycleRecord<*>) {
                        val value = content.owner
                        if (value is Activity) {
                            value.finish()
                        }
                    }

                    rightSiblingNode = rightSiblingNode.rightSiblingNode
                }
            }
    }

    /**
     * 获取所有活动的Activity
     * get all active activity when found in tree
     */
    fun getActivity(filter: (activity: Activity) -> Boolean): MutableList<Activity> {
        val list = mutableListOf<Activity>()

        mTree.bfs {
            val content = this.content
            if (content is LifecycleRecord<*>) {
                val value = content.owner
                if (value is Activity && filter(value)) {
                    list.add(value)
                }
            }

            true
        }

        return list
    }

    /**
     * 获取所有顶层的Fragment
     * get all top active fragment from target
     */
    private fun getTopFragmentFromTarget(target: Any): List<Fragment> {
        val list = mutableListOf<Fragment>()
        val node = findLifecycleNode(target) ?: return list

        node.dfs {
            val content = this.content
            if (content is LifecycleRecord<*>) {
                if (content.isVisible) {
                    val value = content.owner
                    if (value is Fragment) {
                        // Inserting at index 0 reverses the depth-first order, so the deepest and
                        // last visited visible Fragment ends up first in the list.
                        list.add(index = 0, element = value)
                    }
                }
            }

            true
        }

        return list
    }

    /**
     * 获取所有顶层的Fragment
     * get all top active fragments when found in tree with [activity]
     */
    fun getTopFragments(activity: Activity) = getTopFragmentFromTarget(activity)

    /**
     * [fragment] 父Fragment
     * get all top active fragments with target parent [fragment] when found in tree
     */
    fun getTopFragments(fragment: Fragment) = getTopFragmentFromTarget(fragment)

    /**
     * 从顶层的Activity获取顶层的的Fragments
     * get all top active fragments from top active activity
     */
    fun getTopFragments(): List<Fragment> {
        return topActivity
            .map { getTopFragments(it) }
            .getOrDefault(emptyList())
    }

    private fun <T> callLifecycleListener(
        listeners: List<(T, Lifecycle.Event) -> Unit>,
        owner: T,
        event: Lifecycle.Event
    ) {
        synchronized(listeners) {
            // The copy is taken while holding the lock, so a listener that adds or disposes a
            // listener during this call changes only later rounds. The lock is held while
            // listeners run, and Java monitors are reentrant, so doing that from the same thread
            // does not deadlock.
            listeners.toList().forEach {
                it(owner, event)
            }
        }
    }

    internal fun findLifecycleNode(owner: Any): Tree.TreeNode? {
        var lifecycleNode: Tree.TreeNode? = null
        mTree.bfs {
            val content = this.content
            // Matches by equals on the owner against the record's owner; group nodes never match.
            // The block answers false at the first match.
            val isFind = content is LifecycleRecord<*> && content.owner == owner
            if (isFind) {
                lifecycleNode = this
            }
            !isFind
        }

        return lifecycleNode
    }

    private fun findLifecycleRecord(owner: Any): LifecycleRecord<*>? {
        val value = findLifecycleNode(owner)?.content

        // Returns null both when no node holds this owner and when the node's content is not a
        // LifecycleRecord.
        return value.takeIf { it is LifecycleRecord<*> } as? LifecycleRecord<*>
    }

    /**
     * The search runs over the whole subtree under parentNode, not only its direct children, and
     * matches on both name and id. A miss adds the new group as the first child.
     */
    private fun findOrCreateGroupNodeIfNeed(parentNode: Tree.TreeNode, name: String, id: Int): Tree.TreeNode {
        var groupNode: Tree.TreeNode? = null
        parentNode.bfs { val treeNode = this
            val content = treeNode.content
            val isFind = content is GroupRecord && content.name == name && content.id == id
            if (isFind) {
                groupNode = treeNode
            }
            !isFind
        }

        return groupNode ?: parentNode.addFirstChildNode(GroupRecord(name, id))
    }

    /**
     * Binds the name argument to "Layer"; the Int left open is the Fragment container id passed by
     * findOrCreateParentNodeIfNeed.
     */
    private val findOrCreateLayerNodeIfNeed: (Tree.TreeNode, Int) -> Tree.TreeNode =
        partially2(::findOrCreateGroupNodeIfNeed, "Layer")

    /**
     * Binds the name argument to "Task"; the Int left open is the Activity's taskId.
     */
    private val findOrCreateTaskNodeIfNeed: (Tree.TreeNode, Int) -> Tree.TreeNode =
        partially2(::findOrCreateGroupNodeIfNeed, "Task")

    private fun setLifecycleRecordEvent(owner: Any, event: Lifecycle.Event) {
        findLifecycleRecord(owner)?.setLifecycleEvent(event)
    }

    private fun onTreeChanged(treeNode: Tree.TreeNode) {
        val content = treeNode.content
        if (content is LifecycleRecord<*>) {
            // a node that became visible is moved, with all its ancestors, to the front
            if (content.isStateUp && content.isVisible) {
                // The loop ends after the root, whose parentNode is null, so each ancestor group
                // also moves ahead of its siblings.
                var node: Tree.TreeNode? = treeNode
                while (node != null) {
                    node.moveToFirst()
                    node = node.parentNode
                }
            }

            // Listeners get the record's current event; a visibility callback from FragmentRecord
            // reaches here with an unchanged event, so listeners can see the same event twice.
            when (val value = content.owner) {
                is Fragment -> callLifecycleListener(
                    listeners = mFragmentLifecycleListeners,
                    owner = value,
                    event = content.event
                )
                is Activity -> callLifecycleListener(
                    listeners = mActivityLifecycleListeners,
                    owner = value,
                    event = content.event
                )
            }
        }

        mHandler.apply {
            // Removing first debounces the dump: a burst of changes within 250 ms leads to one
            // printout of the final tree.
            removeCallbacks(this@LifecycleManager)
            if (isPrintDumpWhenLifecycleChanged) {
                postDelayed(this@LifecycleManager, 250)
            }
        }
    }

    private fun String.utf8Length(): Int {
        // Width is measured in UTF-8 bytes, not characters, so a line with multibyte text counts
        // wider than it prints.
        return toByteArray(Charsets.UTF_8).size
    }

    private fun List<String>.sameWidth(): List<String> {
        // Pads every line with spaces up to the widest line; an empty list gives max 0 and stays
        // empty.
        val max = map { it.utf8Length() }.maxOrNull() ?: 0
        return map { str -> str + " ".repeat(max - str.utf8Length()) }
    }

    private fun List<String>.minSizeList(size: Int): List<String> {
        val count = size - this.size
        // Padding lines copy the width of the first line, so this must not be asked to grow an
        // empty list; merge returns early for empty input before calling it.
        if (this.size >= size) return this

        val emptyText = " ".repeat(first().utf8Length())
        return this + List(count) { emptyText }
    }

    private fun List<String>.merge(otherList: List<String>): List<String> {
        // Returning the other side unchanged keeps minSizeList from ever seeing an empty list.
        if (isEmpty()) return otherList
        if (otherList.isEmpty()) return this

        val maxSize = maxOf(size, otherList.size)
        // Places two columns side by side. Example: ["A","B"] merged with ["C"] pads the right
        // side to ["C"," "] and gives ["A  C","B   "].
        return minSizeList(maxSize)
            .zip(otherList.minSizeList(maxSize))
            .map { it.first + baseIndent + it.second }
    }

    private fun Tree.TreeNode.dumpTreeNode(): List<String> {
        val isGroupRecord = content is GroupRecord
        // Nodes whose content is not an IRecord produce no lines at all, and with them their whole
        // subtree.
        val iRecord = content as? IRecord ?: return listOf()
        val list = mutableListOf<String>()
        list += if (isGroupRecord) baseIndent + iRecord.dumpString() else iRecord.dumpString()

        var branchNodeText: List<String> = listOf()
        var childNode = firstChildNode
        while (childNode != null) {
            childNode.dumpTreeNode()
                .also {
                    // A group sibling is laid out as a new column beside the text gathered so far;
                    // any other child is stacked above it. Since children are read left to right,
                    // the rightmost sibling ends up on top.
                    branchNodeText = if (branchNodeText.isNotEmpty()
                        && childNode!!.content is GroupRecord
                    ) {
                        branchNodeText.merge(it)
                    } else {
                        it + branchNodeText
                    }
                }

            childNode = childNode!!.rightSiblingNode
        }

        val isGroup = content is GroupRecord
        if (isGroup) {
            // A group's label gets one base indent and its children two, so each layer is drawn
            // further right than its title.
            list += branchNodeText.map { doubleIndent + it }
        } else {
            list += branchNodeText
        }

        return list.sameWidth()
    }

    override fun run() {
        var line: List<String> = listOf()
        mTree.getTreeNode(2).forEach {
            line = (it.dumpTreeNode() + line).sameWidth()
        }

        // Nothing is logged when the tree has no printable node.
        if (line.isEmpty()) return

        // Removes one base indent from every line while the first line still starts with one,
        // shifting the whole block to the left margin.
        while (line.first().startsWith(baseIndent)) {
            line = line.map { it.removePrefix(baseIndent) }
        }

        Logger.v(line.joinToString(System.lineSeparator()))
    }

    internal interface IRecord {
        fun dumpString(): String
    }

    internal open class ItemRecord<T : Any> : IRecord {
        /**
         * Cleared by clean() when a record goes back to its pool; owner must not be read after
         * that.
         */
        private var _owner: T? = null

        open fun setOwner(owner: T) {
            this._owner = owner
        }

        open fun clean() {
            this._owner = null
        }

        /**
         * Throws a NullPointerException if read before setOwner or after clean.
         */
        val owner: T
            get() = _owner!!

        override fun dumpString(): String = owner::class.simpleName ?: ""
    }

    internal open class LifecycleRecord<T : Any> : ItemRecord<T>() {
        private var mStateUp: Boolean = false
        private var onChanged: ((Boolean) -> Unit)? = null

        var event = Lifecycle.Event.ON_ANY
            private set

        var state = Lifecycle.State.INITIALIZED
            private set

        val isStateUp: Boolean
            get() = mStateUp

        fun setLifecycleEvent(event: Lifecycle.Event) {
            // A repeated event is ignored, so neither the state nor onChanged fires twice for it.
            val isValueUpdate = this.event != event
            if (isValueUpdate) {
                this.event = event

                val lastState = state
                // Maps each event to the state it leads to. Example: ON_PAUSE after ON_RESUME goes
                // from RESUMED to STARTED.
                state = when (event) {
                    Lifecycle.Event.ON_CREATE -> Lifecycle.State.CREATED
                    Lifecycle.Event.ON_START -> Lifecycle.State.STARTED
                    Lifecycle.Event.ON_RESUME -> Lifecycle.State.RESUMED
                    Lifecycle.Event.ON_PAUSE -> Lifecycle.State.STARTED
                    Lifecycle.Event.ON_STOP -> Lifecycle.State.CREATED
                    Lifecycle.Event.ON_DESTROY -> Lifecycle.State.DESTROYED
                    // ON_ANY is only the initial value of event; passing it here throws.
                    Lifecycle.Event.ON_ANY -> throw IllegalArgumentException("Unexpected event value $event")
                }

                // True when the state rose or stayed equal. Example: CREATED to STARTED gives
                // true, and RESUMED to STARTED gives false. onTreeChanged only reorders the tree
                // when this is true.
                mStateUp = state.isAtLeast(lastState)
                callOnChanged()
            }
        }

        fun onChanged(body: (isDestroyed: Boolean) -> Unit) {
            onChanged = body
        }

        protected fun callOnChanged() {
            // Passes whether the state is now DESTROYED, so the owner's block can remove its node
            // and release the record after notifying.
            onChanged?.invoke(isDestroyed)
        }

        val isDestroyed: Boolean
            get() = state == Lifecycle.State.DESTROYED

        /**
         * Visible means RESUMED; paused or stopped owners count as hidden for topActivity and
         * getTopFragments.
         */
        open val isVisible get() = state.isAtLeast(Lifecycle.State.RESUMED)

        override fun dumpString(): String {
            val isResumed = if (isVisible) " *" else ""
            return "${super.dumpString()} [${event.name}]$isResumed"
        }
    }

    internal class ActivityRecord private constructor() : LifecycleRecord<Activity>() {
        companion object {
            /**
             * Records are reused instead of allocated per Activity; the third lambda calls clean()
             * on a record, which clears its owner.
             */
            private val mPool = Pools.SynchronizedPool(
                10,
                { ActivityRecord() },
                { it.clean() }
            )

            /**
             * Every record taken here must later go back through release, which the onChanged
             * block does once the Activity reports destroyed.
             */
            fun obtain(activity: Activity) = mPool.acquire().apply {
                setOwner(activity)
            }

            fun release(record: ActivityRecord) = mPool.release(record)
        }
    }

    internal class FragmentRecord private constructor() : LifecycleRecord<Fragment>(),
        OnFragmentVisibilityChangedListener {
        companion object {
            private val mPools = Pools.SynchronizedPool(
                10,
                { FragmentRecord() },
                { it.clean() }
            )

            fun obtain(fragment: Fragment) = mPools.acquire().apply {
                setOwner(fragment)
            }

            fun release(fragmentRecord: FragmentRecord) = mPools.release(fragmentRecord)
        }

        /**
         * Re-runs the owner's onChanged block with the unchanged event, so a visibility switch
         * without a lifecycle event still reorders the tree and notifies listeners.
         */
        override fun onFragmentVisibilityChanged(visible: Boolean) {
            callOnChanged()
        }

        /**
         * Only a BaseFragment reports visibility changes, so only those get up-to-date visibility
         * between lifecycle events.
         */
        override fun setOwner(owner: Fragment) {
            super.setOwner(owner)
            (owner as? BaseFragment)?.addOnVisibilityChangedListener(this)
        }

        /**
         * Unregisters from the BaseFragment before super.clean() clears the owner, since owner
         * cannot be read afterwards.
         */
        override fun clean() {
            (owner as? BaseFragment)?.removeOnVisibilityChangedListener(this)
            super.clean()
        }

        override val isVisible: Boolean
            get() {
                val fragment = owner
                // A Fragment without a view counts as hidden even when it is resumed.
                if (fragment.view == null) return false
                return fragment.isVisible && super.isVisible
            }
    }

    /**
     * Holds no owner; it is a label node that groups Activities by task or Fragments by container
     * id, and it prints as name and id.
     */
    internal class GroupRecord(val name: String, val id: Int) : IRecord {
        override fun dumpString(): String = "$name $id"
    }

    private object ActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Activities that share a taskId share one task group, created on first use under the
            // root.
            val taskNode = findOrCreateTaskNodeIfNeed(mTree.rootNode, activity.taskId)
            val record = ActivityRecord.obtain(activity)
            val activityNode = taskNode.addFirstChildNode(record)
            // Registered before the first event so that ON_CREATE also reaches onTreeChanged. On
            // destroy the node is removed and the record pooled only after listeners have seen
            // ON_DESTROY.
            record.onChanged { isDestroyed ->
                onTreeChanged(activityNode)
                if (isDestroyed) {
                    activityNode.remove()
                    ActivityRecord.release(record)
                }
            }

            // The record starts at ON_ANY, so ON_CREATE always differs and always fires onChanged.
            record.setLifecycleEvent(Lifecycle.Event.ON_CREATE)

            // The true flag makes the callbacks cover nested child FragmentManagers too, so child
            // Fragments get records as well.
            if (activity is FragmentActivity) {
                activity.supportFragmentManager
                    .registerFragmentLifecycleCallbacks(FragmentLifecycleCallbacks, true)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            setLifecycleRecordEvent(activity, Lifecycle.Event.ON_START)
        }

        override fun onActivityResumed(activity: Activity) {
            setLifecycleRecordEvent(activity, Lifecycle.Event.ON_RESUME)
        }

        override fun onActivityPaused(activity: Activity) {
            setLifecycleRecordEvent(activity, Lifecycle.Event.ON_PAUSE)
        }

        override fun onActivityStopped(activity: Activity) {
            setLifecycleRecordEvent(activity, Lifecycle.Event.ON_STOP)
        }

        override fun onActivityDestroyed(activity: Activity) {
            setLifecycleRecordEvent(activity, Lifecycle.Event.ON_DESTROY)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
    }

    private object FragmentLifecycleCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        private fun findOrCreateParentNodeIfNeed(fragment: Fragment): Tree.TreeNode? {
            // A Fragment nests under its parent Fragment if it has one, else under its Activity.
            // If neither exists, or the parent is not in the tree, its events are dropped.
            val parent = fragment.parentFragment ?: fragment.activity ?: return null
            val node = findLifecycleNode(parent) ?: return null

            // Fragments in the same container id under the same parent share one layer group.
            return findOrCreateLayerNodeIfNeed(node, fragment.id)
        }

        private fun findOrCreateFragmentNodeIfNeed(f: Fragment): FragmentRecord? {
            val record = findLifecycleRecord(f)
                .run { this as? FragmentRecord }

            // Any lifecycle event creates the record on first sight, so a Fragment already created
            // before its callbacks were registered is still tracked.
            if (record != null) return record

            val node = findOrCreateParentNodeIfNeed(f) ?: return null
            val fragmentRecord = FragmentRecord.obtain(f)
            val fragmentNode = node.addFirstChildNode(fragmentRecord)
            // Same removal rule as for Activities: listeners are notified first, then on destroy
            // the node leaves the tree and the record returns to its pool.
            fragmentRecord.onChanged { isDestroyed ->
                onTreeChanged(fragmentNode)
                if (isDestroyed) {
                    fragmentNode.remove()
                    FragmentRecord.release(fragmentRecord)
                }
            }

            return fragmentRecord
        }

        private fun setFragmentEvent(f: Fragment, event: Lifecycle.Event) {
            findOrCreateFragmentNodeIfNeed(f)?.setLifecycleEvent(event)
        }

        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
            setFragmentEvent(f, Lifecycle.Event.ON_CREATE)
        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            setFragmentEvent(f, Lifecycle.Event.ON_START)
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            setFragmentEvent(f, Lifecycle.Event.ON_RESUME)
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            setFragmentEvent(f, Lifecycle.Event.ON_PAUSE)
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            setFragmentEvent(f, Lifecycle.Event.ON_STOP)
        }

        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
            setFragmentEvent(f, Lifecycle.Event.ON_DESTROY)
        }
    }

    private class LifecycleListenerDisposable<T>(
        private val listenerList: ArrayList<T>,
        private val listener: T
    ) : Disposable {

        /**
         * Removes the shared entry, so this also disposes every other Disposable returned for an
         * equal listener.
         */
        override fun dispose() {
            synchronized(listenerList) {
                listenerList.remove(listener)
            }
        }

        /**
         * Reports true whenever the listener is absent from the list, whichever Disposable removed
         * it.
         */
        override fun isDisposed(): Boolean {
            synchronized(listenerList) {
                return !listenerList.contains(listener)
            }
        }
    }
}
