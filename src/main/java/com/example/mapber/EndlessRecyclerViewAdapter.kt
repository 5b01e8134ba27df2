/*
 * Drives a RecyclerView list that asks for another page when the user scrolls near its end. A
 * scroll listener calls loadMore, which sets the loading flag, appends a progress footer and
 * notifies the registered OnLoadMoreListener. The caller later hands the fetched page to
 * setLoaded, which drops the footer, clears the flag, appends the items and advances pageIndex.
 * Footer rows get their own view types and holders, while every other row is created and bound by
 * the subclass.
 */
package com.example.mapber

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NonNull
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

private const val ITEM_VIEW_TYPE_NO_RECORD = 0
private const val ITEM_VIEW_TYPE_DELEGATE = 1
private const val ITEM_VIEW_TYPE_PROGRESS = 2

private const val VISIBLE_THRESHOLD = 1

abstract class EndlessRecyclerViewAdapter<I, V : RecyclerView.ViewHolder> protected constructor(
    val items: MutableList<I>,
    recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onLoadMoreListener: OnLoadMoreListener? = null
    /**
     * Counts pages appended by setLoaded; it only rises when a non-empty page arrives.
     */
    var pageIndex = 0

    /**
     * Stays set while a page request is pending, so further scrolls do not start a second request
     * before setLoaded runs.
     */
    private var loading = false

    init {
        val layoutManager = recyclerView.layoutManager
        // Paging is wired only for LinearLayoutManager; with any other layout manager the adapter
        // never calls loadMore.
        if (layoutManager is LinearLayoutManager) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(@NonNull recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy > 0) {
                        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val totalItemCount = linearLayoutManager.itemCount
                        val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                        // With 10 items and position 9 last visible, 10 <= 9 + 1 triggers a load;
                        // with position 8 last visible, 10 <= 8 + 1 is false and nothing happens.
                        if (totalItemCount <= lastVisibleItem + VISIBLE_THRESHOLD) loadMore()
                    }
                }
            })
        }
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_VIEW_TYPE_NO_RECORD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_no_record, parent, false)
            return NoRecordViewHolder(view)
        }

        if (viewType == ITEM_VIEW_TYPE_PROGRESS) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_progress_bar, parent, false)
            return ProgressViewHolder(view)
        }

        return delegateOnCreateViewHolder(parent)
    }

    override fun onBindViewHolder(@NonNull holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows have no data to bind, so only delegate rows reach the subclass.
        if (holder is NoRecordViewHolder || holder is ProgressViewHolder) return

        delegateOnBindViewHolder(holder as V, position)
    }

    abstract fun delegateOnCreateViewHolder(@NonNull parent: ViewGroup): V

    abstract fun delegateOnBindViewHolder(@NonNull holder: V, position: Int)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return when (item) {
            is NoRecordItem -> ITEM_VIEW_TYPE_NO_RECORD
            is ProgressItem -> ITEM_VIEW_TYPE_PROGRESS
            else -> ITEM_VIEW_TYPE_DELEGATE
        }
    }

    /**
     * A null or empty page still removes the footer and clears the loading flag, but leaves
     * pageIndex unchanged.
     */
    fun setLoaded(items: List<I>?) {
        removeAnyFooterItem()
        loading = false

        if (items != null && items.isEmpty() == false) {
            addItems(items)
            pageIndex++
        }
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    private fun loadMore() {
        if (!loading && onLoadMoreListener != null) {
            loading = true
            addItem(ProgressItem() as I)
            onLoadMoreListener!!.onLoadMore()
        }
    }

    private fun addItems(it: List<I>) {
        items.addAll(it)
        notifyDataSetChanged()
    }

    private fun addItem(it: I) {
        items.add(it)
        notifyDataSetChanged()
    }

    /**
     * Only the last row is checked, because footers are only ever appended at the end.
     */
    private fun removeAnyFooterItem() {
        if (items.isEmpty() == false) {
            val position = items.size - 1
            val item = items[position]
            if (item is NoRecordItem || item is ProgressItem) {
                items.removeAt(position)
                notifyDataSetChanged()
            }
        }
    }

    class NoRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    private class NoRecordItem

    private class ProgressItem
}
