/*
 * Shows catalog items as a grid of cards for a D-pad driven RecyclerView and loads their poster
 * images. submitItems diffs the new list against a copy of the old one, and each bound
 * CatalogViewHolder sets its badges, dimming, progress bar, poster and focus and key listeners,
 * which recycle undoes. Up and down key presses move focus by spanCount positions,
 * smooth-scrolling first and focusing the target card after a short delay. PosterLoader is one
 * shared singleton: four worker threads download bitmaps into an LRU cache, and the ImageView's
 * tag, set to the requested URL, decides whether a finished download may still be shown.
 */
package com.example.quadroplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.LruCache
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.example.quadroplayer.databinding.ItemCatalogCardBinding
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * spanCount must equal the grid's column count, because first-column detection and row moves do
 * position arithmetic with it; menuLeftId of -1 means no explicit left focus target.
 */
class CatalogAdapter(
    private val menuLeftId:Int  = -1,
    private val spanCount: Int = 5,
    private val subtitleBuilder: (CatalogFragment.CatalogItemUi) -> String?,
    private val onItemClick: (CatalogFragment.CatalogItemUi) -> Unit,
    private val onItemLongClick: ((CatalogFragment.CatalogItemUi) -> Unit)? = null,
    private val onItemFocus: ((CatalogFragment.CatalogItemUi) -> Unit)? = null,
    private val onExitUpFromTopRow: (() -> Unit)? = null,
    private val placeholderResId: Int = R.drawable.cart_1
) : RecyclerView.Adapter<CatalogAdapter.CatalogViewHolder>() {

    private val items = mutableListOf<CatalogFragment.CatalogItemUi>()

    /**
     * Stable ids come from CatalogItemUi.id through getItemId, so ids in one list are expected to
     * be unique.
     */
    init { setHasStableIds(true) }

    fun submitItems(newItems: List<CatalogFragment.CatalogItemUi>) {
        // A snapshot is needed because items is cleared below while the diff callback still reads
        // the old entries.
        val oldItems = items.toList()
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size
            override fun getNewListSize(): Int = newItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == newItems[newItemPosition].id
            }
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Uses CatalogItemUi's equals, so a card is rebound only for changes that equals
                // can see.
                return oldItems[oldItemPosition] == newItems[newItemPosition]
            }
        })
        // The list is swapped after the diff is computed but before dispatch, so getItemCount
        // already matches the new list when the notifications run.
        items.clear()
        items.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * The parameter shadows the adapter's items field; only trimmed, non-empty URLs are queued and
     * the adapter list is left unchanged.
     */
    fun preloadCovers(items: List<CatalogFragment.CatalogItemUi>) {
        items.forEach { item ->
            item.coverUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { PosterLoader.preload(it) }
        }
    }

    /**
     * getOrNull turns an out-of-range position into NO_ID instead of throwing.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.id ?: RecyclerView.NO_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogViewHolder {
        val binding = ItemCatalogCardBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return CatalogViewHolder(binding)
    }

    override fun onBindViewHolder(holder: CatalogViewHolder, position: Int) {
        // With spanCount 5, positions 0, 5 and 10 count as first column.
        holder.bind(items[position], isFirstColumn = position % spanCount == 0)
    }

    override fun getItemCount(): Int = items.size

    override fun onViewRecycled(holder: CatalogViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    inner class CatalogViewHolder(
        private val binding: ItemCatalogCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: CatalogFragment.CatalogItemUi, isFirstColumn: Boolean) {
            binding.titleView.text = item.title
            binding.subtitleView.text = subtitleBuilder(item)
            binding.badgeSoon.visibility = if (!item.hasVideo) View.VISIBLE else View.GONE
            binding.badgeLock.visibility = if (item.isLocked && item.hasVideo) View.VISIBLE else View.GONE
            binding.favoriteBadge.visibility = if (item.isFavorite) View.VISIBLE else View.GONE
            binding.playlistExcludedBadge.visibility = if (item.isPlaylistExcluded) View.VISIBLE else View.GONE
            binding.playlistExcludedScrim.visibility = if (item.isPlaylistExcluded) View.VISIBLE else View.GONE
            binding.posterView.alpha = if (item.isPlaylistExcluded) 0.38f else 1f
            binding.titleView.alpha = if (item.isPlaylistExcluded) 0.62f else 1f
            binding.subtitleView.alpha = if (item.isPlaylistExcluded) 0.52f else 1f
            binding.watchProgressBar.alpha = if (item.isPlaylistExcluded) 0.36f else 1f

            // Finished items always show a full bar; otherwise 130 clamps to 100 and -5 to 0, and
            // the bar appears only for items with video and progress above 0.
            val progress = when {
                item.isFinished -> 100
                else -> item.watchProgressPercent.coerceIn(0, 100)
            }
            val showProgress = item.hasVideo && progress > 0
            binding.watchProgressBar.max = 100
            binding.watchProgressBar.progress = progress
            binding.watchProgressBar.visibility = if (showProgress) View.VISIBLE else View.GONE

            // The order picks the strongest dimming first, so a locked item without video gets
            // 0.72.
            val dimAlpha = when {
                !item.hasVideo -> 0.72f
                item.isLocked -> 0.82f
                else -> 0.96f
            }

            // The reused view may still hold focus, so the focused look is applied here rather
            // than assumed off.
            binding.cardRoot.alpha = if (binding.cardRoot.isFocused) 1f else dimAlpha
            binding.cardRoot.scaleX = 1f
            binding.cardRoot.scaleY = 1f
            binding.focusBorder.visibility = if (binding.cardRoot.isFocused) View.VISIBLE else View.GONE

            // A blank URL clears the tag, so a download still running for the view's previous URL
            // is discarded by the tag check in PosterLoader.
            val url = item.coverUrl?.trim().orEmpty()
            if (url.isNotEmpty()) {
                PosterLoader.load(url, binding.posterView, placeholderResId)
            } else {
                binding.posterView.tag = null
                binding.posterView.setImageResource(placeholderResId)
            }

            binding.cardRoot.isFocusable = true
            binding.cardRoot.isFocusableInTouchMode = true
            // -1 equals View.NO_ID, which leaves the default focus search in place for cards that
            // are not in the first column.
            binding.cardRoot.nextFocusLeftId = if (isFirstColumn && menuLeftId!=-1) menuLeftId else -1
            // Only ACTION_DOWN is handled; up and down are consumed by the row handlers and other
            // keys fall through to default handling.
            binding.cardRoot.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> handleMoveUp()
                    KeyEvent.KEYCODE_DPAD_DOWN -> handleMoveDown()
                    else -> false
                }
            }

            // The listener captures this bind's item and dimAlpha; recycle removes it so a reused
            // view cannot report the old item.
            binding.cardRoot.setOnFocusChangeListener { _, hasFocus ->
                binding.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.GONE
                binding.cardRoot.alpha = if (hasFocus) 1f else dimAlpha
                if (hasFocus) onItemFocus?.invoke(item)
            }
            binding.focusBorder.visibility = if (binding.cardRoot.isFocused) View.VISIBLE else View.GONE
            binding.cardRoot.alpha = if (binding.cardRoot.isFocused) 1f else dimAlpha

            binding.cardRoot.setOnClickListener { onItemClick(item) }
            // Returning true consumes the long press even when no callback is set.
            binding.cardRoot.setOnLongClickListener {
                onItemLongClick?.invoke(item)
                true
            }
        }
        /** Вверх: плавно листаем к предыдущей строке */
        private fun handleMoveUp(): Boolean {
            // While a layout is pending the position is NO_POSITION, and returning false lets
            // default focus handling take the key.
            val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return false
            // With spanCount 5, position 7 targets 2, while position 3 gives -2 and triggers the
            // top-row exit.
            val targetPos = pos - spanCount

            // Если выше строки нет — вызываем onExitUpFromTopRow
            if (targetPos < 0) {
                onExitUpFromTopRow?.invoke()
                // The key is consumed even when onExitUpFromTopRow is null, so focus stays put.
                return true
            }

            val recycler = itemView.parent as? RecyclerView ?: return false

            // Уже на экране — просто фокусим
            val vh = recycler.findViewHolderForAdapterPosition(targetPos)
            if (vh != null) {
                // Focus goes to the card root when the row exists, falling back to the item view.
                vh.itemView.findViewById<View?>(R.id.cardRoot)?.requestFocus()
                    ?: vh.itemView.requestFocus()
                return true
            }

            // Плавный смуз-скролл к целевой позиции
            val lm = recycler.layoutManager ?: return false
            // SNAP_TO_START aligns the target row with the top edge; at 320 dpi the speed works
            // out to about 0.3 ms per pixel.
            val smoother = object : LinearSmoothScroller(itemView.context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START

                // Скорость в «мс на дюйм» — меньше = быстрее.
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                    95f / displayMetrics.densityDpi
            }.apply { targetPosition = targetPos }

            // If the target is still unbound after the 130 ms delay, the lookup finds nothing and
            // focus does not move.
            lm.startSmoothScroll(smoother)

            // Небольшой отложенный фокус после стартового бинда ViewHolder'а
            recycler.postDelayed({
                recycler.findViewHolderForAdapterPosition(targetPos)?.let { h2 ->
                    h2.itemView.findViewById<View?>(R.id.cardRoot)?.requestFocus()
                        ?: h2.itemView.requestFocus()
                }
            }, 130L)

            return true
        }

        /** Вниз: плавно листаем к следующей строке */
        private fun handleMoveDown(): Boolean {
            val pos = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return false
            val targetPos = pos + spanCount
            // Returning true on the last row keeps focus in the grid; with 12 items, position 9
            // targets 14 and stops, while position 6 targets 11 and moves.
            if (targetPos >= itemCount) return true

            // Unlike handleMoveUp, a missing parent or layout manager still consumes the key.
            val recycler = itemView.parent as? RecyclerView ?: return true

            val lm = recycler.layoutManager ?: return true
            val smoother = object : LinearSmoothScroller(itemView.context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                    110f / displayMetrics.densityDpi
            }.apply { targetPosition = targetPos }

            // Unlike moving up, this always scrolls, even when the target row is already visible,
            // and uses the slower 110 factor.
            lm.startSmoothScroll(smoother)

            recycler.postDelayed({
                recycler.findViewHolderForAdapterPosition(targetPos)?.let { h2 ->
                    h2.itemView.findViewById<View?>(R.id.cardRoot)?.requestFocus()
                        ?: h2.itemView.requestFocus()
                }
            }, 110L)

            return true
        }

        /**
         * Restores defaults for state that bind may change; title, subtitle and the soon, lock and
         * favorite badges are not reset because bind sets them every time.
         */
        fun recycle() {
            // Clearing the tag makes any pending download for this view drop its result.
            binding.posterView.tag = null
            binding.posterView.setImageResource(placeholderResId)
            binding.posterView.alpha = 1f
            binding.titleView.alpha = 1f
            binding.subtitleView.alpha = 1f
            binding.watchProgressBar.progress = 0
            binding.watchProgressBar.visibility = View.GONE
            binding.watchProgressBar.alpha = 1f
            binding.playlistExcludedBadge.visibility = View.GONE
            binding.playlistExcludedScrim.visibility = View.GONE
            binding.cardRoot.setOnKeyListener(null)
            binding.cardRoot.setOnFocusChangeListener(null)
            binding.cardRoot.setOnClickListener(null)
            binding.cardRoot.setOnLongClickListener(null)
            binding.focusBorder.visibility = View.GONE
            binding.cardRoot.alpha = 1f
            binding.cardRoot.scaleX = 1f
            binding.cardRoot.scaleY = 1f
        }
    }

    /**
     * A single instance serves every adapter and keeps its cache and threads for the life of the
     * process.
     */
    object PosterLoader {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val executor: ExecutorService = Executors.newFixedThreadPool(4)
        private val cache = object : LruCache<String, Bitmap>(cacheSizeKb()) {
            // Sizes are in kilobytes to match cacheSizeKb; a bitmap under 1 KB counts as 0.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }

        fun load(imageUrl: String, target: ImageView, placeholderResId: Int) {
            // The tag is set before anything else so that a later load on the same view supersedes
            // this one.
            target.tag = imageUrl
            cache.get(imageUrl)?.let {
                target.animate().cancel()
                target.alpha = 1f
                target.setImageBitmap(it)
                return
            }

            target.animate().cancel()
            // Hiding the view keeps the previous poster from showing until the new one fades in.
            target.alpha = 0f

            // Concurrent requests for the same URL are not merged; each call downloads on its own.
            executor.execute {
                val bitmap = downloadBitmap(imageUrl)
                mainHandler.post {
                    // Skips the result when the view was rebound or recycled in the meantime.
                    if (target.tag != imageUrl) return@post
                    if (bitmap != null) {
                        cache.put(imageUrl, bitmap)
                        target.setImageBitmap(bitmap)
                        target.animate().alpha(1f).setDuration(180L).start()
                    } else {
                        target.alpha = 1f
                        // Failures are not cached, so the next bind retries the download.
                        target.setImageResource(placeholderResId)
                    }
                }
            }
        }

        fun preload(imageUrl: String) {
            // Only a cached bitmap stops the preload; a download already in progress does not.
            if (cache.get(imageUrl) != null) return
            executor.execute {
                val bitmap = downloadBitmap(imageUrl)
                if (bitmap != null) cache.put(imageUrl, bitmap)
            }
        }

        private fun downloadBitmap(urlString: String): Bitmap? {
            val connection = try {
                (URL(urlString).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    instanceFollowRedirects = true
                    doInput = true
                    connect()
                }
            } catch (_: Exception) {
                return null
            }

            return try {
                // The early return still runs the finally block, so the connection is always
                // disconnected.
                if (connection.responseCode !in 200..299) return null
                val stream: InputStream? = connection.inputStream
                try {
                    // decodeStream gives null for data it cannot decode, which load turns into the
                    // placeholder.
                    BitmapFactory.decodeStream(stream)
                } finally {
                    // Ошибка закрытия потока не отменяет уже декодированную картинку
                    try { stream?.close() } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                null
            } finally {
                connection.disconnect()
            }
        }

        /**
         * One eighth of the maximum heap, so a 256 MB heap gives 262144 KB and a 32768 KB cache.
         */
        private fun cacheSizeKb(): Int {
            val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
            return maxMemoryKb / 8
        }
    }
}
