/*
 * Backs a row of category chips and tracks which chip is active. submitItems replaces the whole
 * list and resets the active index, while setActivePosition redraws only the old and new chips.
 * Each holder restyles its chip when focus changes. It reports clicks and focus gains to the
 * caller's callbacks with the category and its position, so the selection logic stays with the
 * caller.
 */
package com.example.quadroplayer

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CatalogTabsAdapter(
    private val menuLeftId: Int,
    private val onCategoryClick: (CatalogFragment.CatalogCategoryUi, Int) -> Unit,
    private val onCategoryFocused: (CatalogFragment.CatalogCategoryUi, Int) -> Unit,
) : RecyclerView.Adapter<CatalogTabsAdapter.TabViewHolder>() {
    private val items = mutableListOf<CatalogFragment.CatalogCategoryUi>()
    var activePosition: Int = 0
        private set

    fun submitItems(newItems: List<CatalogFragment.CatalogCategoryUi>, newActivePosition: Int) {
        items.clear()
        items.addAll(newItems)
        // Clamps to the list's bounds; an empty list gives the range 0..0, so the active index
        // becomes 0 with no item behind it.
        activePosition = newActivePosition.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    fun setActivePosition(position: Int) {
        val clampedPosition = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (activePosition == clampedPosition) {
            return
        }
        val previous = activePosition
        activePosition = clampedPosition
        if (previous in items.indices) {
            notifyItemChanged(previous)
        }
        if (clampedPosition in items.indices) {
            notifyItemChanged(clampedPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_chip, parent, false) as TextView
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        // Focus is read from the live view, so a rebind keeps a focused chip in its focused style.
        holder.bind(items[position], holder.itemView.isFocused, position == activePosition)
    }

    override fun getItemCount(): Int = items.size

    private fun styleChip(view: TextView, focused: Boolean, active: Boolean) {
        // Resets animation, background and scale first so a recycled view keeps no look from its
        // last binding. Focus wins over active: a chip that is both focused and active gets the
        // soft focus background.
        view.animate().cancel()
        view.setBackgroundResource(R.drawable.bg_catalog_chip)
        view.scaleX = 1f
        view.scaleY = 1f
        when {
            focused -> {
                view.setTextColor(0xFFFDDD00.toInt())
                view.setBackgroundResource(R.drawable.bg_focus_soft)
                view.alpha = 1f
            }

            active -> {
                view.setTextColor(0xFFFDDD00.toInt())
                view.alpha = 1f
            }

            else -> {
                view.setTextColor(0xFFD7E2EE.toInt())
                view.alpha = 0.92f
            }
        }
    }

    inner class TabViewHolder(
        private val chipView: TextView,
    ) : RecyclerView.ViewHolder(chipView) {
        init {
            // Pressing left from any chip sends focus to the view with menuLeftId.
            chipView.nextFocusLeftId = menuLeftId
            chipView.setOnClickListener {
                val pos = bindingAdapterPosition
                // Drops events from a holder that is no longer bound to an adapter position.
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                onCategoryClick(items[pos], pos)
            }
            chipView.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
                // Restyles in place instead of calling notifyItemChanged, then reports only focus
                // gains, not losses.
                bind(items[pos], hasFocus, pos == activePosition)
                if (hasFocus) {
                    onCategoryFocused(items[pos], pos)
                }
            }
        }

        fun bind(item: CatalogFragment.CatalogCategoryUi, focused: Boolean, active: Boolean) {
            chipView.text = item.name
            styleChip(chipView, focused, active)
        }
    }
}
