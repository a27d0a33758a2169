/*
 * Drives a RecyclerView from a mixed list in which each item's Kotlin class picks both its view
 * and its diff rule: the class's hashCode is the view type and the key into two SparseArrays
 * filled by the registration calls. Data calls build a new list under a write lock, optionally
 * wrapped with the Header and Footer marker objects. They hand it to an AsyncListDiffer, which
 * compares items with the class-aware callback and updates this adapter. Counting, view type
 * lookup and binding read the differ's current list, so they see the last list whose diff has been
 * applied.
 */
package com.fenlenor.android.widget.recyclerView

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.reflect.KClass

class ComponentAdapter : RecyclerView.Adapter<ComponentAdapter.ComponentViewHolder<Any>>() {

    /**
     * Marker items put into the list in place of real data; their class keys the header and footer
     * factories, and getData filters them out again.
     */
    internal object Header
    internal object Footer

    /**
     * Tells whether the marker is currently in mSubmittedList; the show and remove methods change
     * these together with the list, so the header stays first and the footer last.
     */
    private var isShowHeader = false
    private var isShowFooter = false

    /**
     * Serializes the read, build and submit steps on mSubmittedList and the header and footer
     * flags, so two concurrent edits cannot both build on the same base list.
     */
    private val mLock: ReadWriteLock = ReentrantReadWriteLock()

    /**
     * Keyed by the item class's hashCode, the same value getItemViewType returns, so one
     * registration for a class serves every item of that class.
     */
    private val viewType2ViewFactory = SparseArray<() -> ComponentView<*>>()
    internal val viewType2DiffCallback = SparseArray<DiffUtil.ItemCallback<Any>>()

    fun <T : Any> diff(clazz: KClass<T>, diffCallback: DiffUtil.ItemCallback<T>) {
        // Registering again for the same class replaces the earlier callback; the unchecked cast
        // holds because mDiffCallback only passes it two items of that class.
        viewType2DiffCallback.put(clazz.hashCode(), diffCallback as DiffUtil.ItemCallback<Any>)
    }

    fun <T : Any> diff(clazz: Class<T>, diffCallback: DiffUtil.ItemCallback<T>) {
        diff(clazz.kotlin, diffCallback)
    }

    inline fun <reified T : Any> diff(diffCallback: DiffUtil.ItemCallback<T>) {
        diff(T::class, diffCallback)
    }

    private val mDiffCallback: DiffUtil.ItemCallback<Any> by lazy {
        object : DiffUtil.ItemCallback<Any>() {

            override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
                val oldClz = oldItem.javaClass.kotlin

                // Items of different classes never match, which also keeps a registered callback
                // from receiving an item of another class.
                if (oldClz != newItem.javaClass.kotlin) {
                    return false
                }

                val itemCallback = viewType2DiffCallback.get(oldClz.hashCode())

                // Classes with no registered callback fall back to equals, so two equal data-class
                // items count as the same item.
                return itemCallback?.areItemsTheSame(oldItem, newItem) ?: (oldItem == newItem)
            }

            override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
                val oldClz = oldItem.javaClass.kotlin

                if (oldClz != newItem.javaClass.kotlin) {
                    return false
                }

                val itemCallback = viewType2DiffCallback.get(oldClz.hashCode())

                return itemCallback?.areContentsTheSame(oldItem, newItem) ?: (oldItem == newItem)
            }
        }
    }

    private val mDiffer: AsyncListDiffer<Any> by lazy {
        AsyncListDiffer(this, mDiffCallback)
    }

    /**
     * The list last submitted; the differ's currentList lags behind it while a diff runs, so each
     * change builds on this one.
     */
    private var mSubmittedList: List<Any> = emptyList()

    private fun submitList(list: List<Any>) {
        mSubmittedList = list
        mDiffer.submitList(list)
    }

    /**
     * @Param: T - item view的数据类
     * @Param: factory - 一个为该数据类创建item view的方法
     */
    fun <T : Any> addComponentViewFactory(clazz: KClass<T>, factory: () -> ComponentView<T>) {
        viewType2ViewFactory.put(clazz.hashCode(), factory)
    }

    fun <T : Any> addComponentViewFactory(clazz: Class<T>, factory: () -> ComponentView<T>) {
        addComponentViewFactory(clazz.kotlin, factory)
    }

    inline fun <reified T : Any> addComponentViewFactory(noinline factory: () -> ComponentView<T>) {
        addComponentViewFactory(T::class, factory)
    }

    fun setHeaderViewFactory(factory: (Context) -> View) {
        // The wrapper's render does nothing, so the header content is fixed when the view is
        // created by the given factory.
        addComponentViewFactory(Header::class) {
            object : ComponentView<Header> {
                override fun onCreateView(ctx: Context): View {
                    return factory(ctx)
                }

                override fun render(position: Int, state: Header) {
                }
            }
        }
    }

    fun setFooterViewFactory(factory: (Context) -> View) {
        addComponentViewFactory(Footer::class) {
            object : ComponentView<Footer> {
                override fun onCreateView(ctx: Context): View {
                    return factory(ctx)
                }

                override fun render(position: Int, state: Footer) {
                }
            }
        }
    }

    /**
     * With no factory for the type, get returns null and the cast fails, so every class that can
     * appear in the list needs a factory first.
     */
    private fun <T> getComponentViewFactory(viewType: Int) = viewType2ViewFactory.get(viewType) as (() -> ComponentView<T>)

    fun setData(data: List<Any>) {
        mLock.writeLock().withLock {
            // The two extra slots leave room for the header and footer markers.
            val list = ArrayList<Any>(data.size + 2)
            if (isShowHeader) {
                list.add(Header)
            }
            list.addAll(data)
            if (isShowFooter) {
                list.add(Footer)
            }
            submitList(list)
        }
    }

    fun addData(data: List<Any>) {
        mLock.writeLock().withLock {
            val currentList = mSubmittedList
            val list = ArrayList<Any>(currentList.size + data.size)
            list.addAll(currentList)
            if (isShowFooter) {
                // With a footer shown, the last element is the Footer marker, so new items go just
                // before it: [Header, A, Footer] plus [B] becomes [Header, A, B, Footer].
                list.addAll(currentList.size - 1, data)
            } else {
                list.addAll(data)
            }

            submitList(list)
        }
    }

    fun getData(): List<Any> {
        return mLock.readLock().withLock {
            // Reads the differ's list rather than mSubmittedList, so right after a submit it can
            // still return the previous data until the diff is applied.
            val currentList = mDiffer.currentList
            if (!isShowHeader && !isShowFooter) {
                currentList
            } else {
                currentList.filter { it != Header && it != Footer }
            }
        }
    }

    fun showHeader() {
        mLock.writeLock().withLock {
            if (!isShowHeader) {
                isShowHeader = true
                // Prepending keeps the header at index 0, which removeHeader relies on when it
                // drops the first element.
                submitList(listOf(Header) + mSubmittedList)
            }
        }
    }

    fun showFooter() {
        mLock.writeLock().withLock {
            if (!isShowFooter) {
                isShowFooter = true
                // Appending keeps the footer last, the position addData and removeFooter expect.
                submitList(mSubmittedList + Footer)
            }
        }
    }

    fun removeHeader() {
        mLock.writeLock().withLock {
            if (isShowHeader) {
                isShowHeader = false
                // Drops by position and trusts the flag that the marker sits at index 0.
                submitList(mSubmittedList.drop(1))
            }
        }
    }

    fun removeFooter() {
        mLock.writeLock().withLock {
            if (isShowFooter) {
                isShowFooter = false
                submitList(mSubmittedList.dropLast(1))
            }
        }
    }

    override fun getItemCount(): Int {
        return mDiffer.currentList.size
    }

    private fun getItem(position: Int) = mDiffer.currentList[position]

    override fun getItemViewType(position: Int): Int {

        // The view type is the item class's hashCode, matching the registration keys, so
        // onCreateViewHolder finds that class's factory.
        return getItem(position).run { javaClass.kotlin.hashCode() }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentViewHolder<Any> {
        val viewFactory = getComponentViewFactory<Any>(viewType)
        // Each holder gets a new ComponentView from the factory, and its onCreateView builds the
        // item view in the holder's constructor.
        return ComponentViewHolder(parent.context, viewFactory())
    }

    override fun onBindViewHolder(holder: ComponentViewHolder<Any>, position: Int) {
        // The same ComponentView is rendered again whenever its holder is reused for another item
        // of that type.
        holder.componentView.render(position, getItem(position))
    }

    class ComponentViewHolder<V>(ctx: Context, val componentView: ComponentView<V>) : RecyclerView.ViewHolder(componentView.onCreateView(ctx))
}
