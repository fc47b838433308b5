/*
 * Shows the catalog as a row of category chips above a four-column grid of titles, and opens a
 * chosen title in PlayerActivity. loadCatalog fetches up to CATALOG_LIMIT items on a single
 * background thread and parses them with parseItems. It hands the list back to the main thread,
 * where applyItems derives the categories and showCategoryItems filters the grid to the active
 * one. Both focus and clicks on the chips go through selectCategory. Opening a title first asks
 * for a playback URL and marks the fragment dirty, so refreshIfDirty reloads progress once the
 * user comes back. The status card takes the grid's place while loading, on errors and when the
 * catalog is empty.
 */
package com.example.quadroplayer

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.quadroplayer.databinding.FragmentCatalogBinding
import com.example.quadroplayer.databinding.ViewStatusCardBinding
import java.net.URLEncoder
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class CatalogFragment : Fragment(), ShellContent {

    /**
     * One title as the grid draws it; FavoritesFragment reuses it, and parseItems builds it from
     * both the catalog and the favorites answers. positionSec goes to the player as the resume
     * point.
     */
    data class CatalogItemUi(
        val id: Long,
        val title: String,
        val coverUrl: String?,
        val hasVideo: Boolean,
        val isLocked: Boolean,
        val isFavorite: Boolean,
        val isPlaylistExcluded: Boolean,
        val isFinished: Boolean,
        val watchProgressPercent: Int,
        val durationSec: Int?,
        val category: String,
        val positionSec: Int,
    )

    data class CatalogCategoryUi(
        val name: String,
    )

    /**
     * Set only between onCreateView and onDestroyView, and binding throws outside that window, so
     * every callback that may run later checks _binding first.
     */
    private var _binding: FragmentCatalogBinding? = null
    private val binding get() = _binding!!

    private val http = DeviceHttpClient.create()
    /**
     * One thread runs every request in submission order; results return to the main thread through
     * runOnUiThread.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()

    private lateinit var tabsAdapter: CatalogTabsAdapter
    private lateinit var catalogAdapter: CatalogAdapter

    /**
     * allItems holds every loaded title; categories keeps their distinct category names in
     * first-seen order, and activeCategory indexes into it.
     */
    private var categories: List<CatalogCategoryUi> = emptyList()
    private var allItems: List<CatalogItemUi> = emptyList()
    private var activeCategory = 0
    /**
     * Set when a title is opened, so the next refreshIfDirty reloads the catalog with fresh watch
     * progress.
     */
    private var dirty = false
    /**
     * Remembers a tab-focus request made before any chip exists; it is cleared only once a chip
     * actually takes focus.
     */
    private var focusTabsWhenReady = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCatalogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both click and focus select a category, so moving along the chips with the D-pad
        // switches the grid without a press.
        tabsAdapter = CatalogTabsAdapter(
            menuLeftId = R.id.menuCatalog,
            onCategoryClick = { _, position -> selectCategory(position) },
            onCategoryFocused = { _, position -> selectCategory(position) },
        )
        binding.catalogTabsRecycler.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.catalogTabsRecycler.adapter = tabsAdapter

        // Pressing up out of the grid's top row goes back to the active chip, not to whichever
        // chip happens to be above.
        catalogAdapter = CatalogAdapter(
            menuLeftId = R.id.menuCatalog,
            spanCount = SPAN_COUNT,
            subtitleBuilder = CatalogSubtitleBuilder(this),
            onItemClick = ::openItem,
            onExitUpFromTopRow = { focusActiveTab() },
        )
        binding.catalogRecycler.layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT)
        binding.catalogRecycler.adapter = catalogAdapter
        // With no item animator, the whole grid is swapped without change animations on each
        // category switch.
        binding.catalogRecycler.itemAnimator = null

        binding.statusCard.statusActionButton.enableStatusCardAction(R.id.menuCatalog)
        binding.catalogTitle.text = "Каталог"
        loadCatalog()
    }

    override fun onDestroyView() {
        binding.catalogRecycler.adapter = null
        binding.catalogTabsRecycler.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor belongs to the fragment, not to its view, so it outlives view recreation;
        // shutdownNow drops queued requests and interrupts the running one.
        networkExecutor.shutdownNow()
    }

    override fun requestInitialFocus() {
        if (_binding == null) return
        // When the status card shows a retry button, it gets focus first, because chips may not
        // exist yet.
        if (binding.statusCard.statusActionButton.isShown) {
            binding.statusCard.statusActionButton.requestFocus()
            return
        }
        focusActiveTab()
    }

    /**
     * Reloads the catalog when something may have changed it (a title was watched) since the last
     * load.
     */
    fun refreshIfDirty() {
        // dirty is cleared before the load starts, so a failed reload is not repeated by the next
        // call.
        if (!dirty || _binding == null) return
        dirty = false
        loadCatalog()
    }

    /**
     * Focuses the category chips now, or as soon as they are loaded.
     */
    fun requestTabsFocusWhenReady() {
        focusTabsWhenReady = true
        // If chips are already loaded, focus moves now; otherwise applyItems does it after the
        // next successful load.
        if (_binding != null && categories.isNotEmpty()) focusActiveTab()
    }

    /**
     * "1 ч 5 мин · 40%": the duration, then how much was watched; null when neither is known.
     */
    fun buildSubtitle(item: CatalogItemUi): String? {
        // isFinished wins over the percentage; a percentage above 100 is capped, e.g. 130 shows
        // "100%", and 0 adds nothing.
        val watched = when {
            item.isFinished -> "Просмотрено"
            item.watchProgressPercent > 0 -> "${item.watchProgressPercent.coerceAtMost(100)}%"
            else -> ""
        }
        // Blank parts are dropped before joining, so an item with neither a duration nor progress
        // gives null rather than an empty line. A finished item with a known duration gives the
        // duration, " · ", then "Просмотрено".
        return listOf(DurationLabel(item), watched)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { null }
    }

    private fun loadCatalog() {
        showStatus("Загрузка", "Загружаем каталог", null, 0xFF1F6FEB.toInt(), retry = false)
        // The device id is read here on the main thread while the fragment is attached, not inside
        // the background task.
        val deviceId = getDeviceId()
        networkExecutor.execute {
            val result = runCatching {
                val request = Request.Builder().url(buildCatalogUrl(API_BASE_URL, deviceId)).get().build()
                // A non-2xx answer is turned into an error, so it takes the same retry path as a
                // network failure.
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    // canUseVod is read on the background thread at parse time, and every item is
                    // locked when it is false.
                    parseItems(response.body?.string().orEmpty(), SubscriptionManager.canUseVod())
                }
            }
            activity?.runOnUiThread {
                // The view may have been destroyed while the request ran; the result is then
                // dropped.
                if (_binding == null) return@runOnUiThread
                result.fold(::applyItems) { error ->
                    showStatus("Ошибка", "Не удалось загрузить каталог", error.message, 0xFFFF7A59.toInt(), retry = true)
                }
            }
        }
    }

    private fun applyItems(items: List<CatalogItemUi>) {
        allItems = items
        // distinct keeps first-seen order, so the chips follow the order in which categories first
        // appear in the server's items.
        categories = items.map { it.category }.distinct().map(::CatalogCategoryUi)
        if (items.isEmpty()) {
            tabsAdapter.submitItems(emptyList(), 0)
            catalogAdapter.submitItems(emptyList())
            showStatus("Пусто", "Каталог пока пуст", "Новые выпуски скоро появятся.", 0xFF00CC00.toInt(), retry = false)
            return
        }
        binding.statusCard.statusCardRoot.visibility = View.GONE
        // The previous selection survives a reload when it is still in range, and is clamped
        // otherwise; e.g. active 5 with three categories becomes 2.
        activeCategory = activeCategory.coerceIn(0, categories.lastIndex)
        tabsAdapter.submitItems(categories, activeCategory)
        showCategoryItems()
        if (focusTabsWhenReady) focusActiveTab()
    }

    private fun selectCategory(position: Int) {
        // Focus events arrive again and again on the same chip; ignoring the active position
        // avoids rebuilding the grid, and out-of-range positions are ignored too.
        if (position == activeCategory || position !in categories.indices) return
        activeCategory = position
        tabsAdapter.setActivePosition(position)
        showCategoryItems()
    }

    private fun showCategoryItems() {
        val category = categories.getOrNull(activeCategory)?.name
        val items = allItems.filter { it.category == category }
        binding.catalogSectionTitle.text = category.orEmpty()
        // Covers for the whole category start loading before the cards are bound.
        catalogAdapter.preloadCovers(items)
        catalogAdapter.submitItems(items)
    }

    private fun focusActiveTab() {
        val recycler = binding.catalogTabsRecycler
        // Posted so it runs after the chips are laid out. If the active chip has no view holder
        // yet, nothing happens and focusTabsWhenReady stays set for the next attempt.
        recycler.post {
            if (_binding == null) return@post
            val holder = recycler.findViewHolderForAdapterPosition(activeCategory) ?: return@post
            if (holder.itemView.requestFocus()) focusTabsWhenReady = false
        }
    }

    private fun openItem(item: CatalogItemUi) {
        // Items without video, and locked items, only show a toast; no request is made for them.
        if (!item.hasVideo) {
            Toast.makeText(requireContext(), "Скоро появится", Toast.LENGTH_SHORT).show()
            return
        }
        if (item.isLocked) {
            Toast.makeText(requireContext(), "Недоступно на данном тарифе", Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = getDeviceId()
        networkExecutor.execute {
            val url = runCatching {
                VodPlaybackClient(API_BASE_URL, http).requestPlaybackUrl(item.id, deviceId)
            }
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                url.onSuccess { videoUrl ->
                    dirty = true
                    startActivity(
                        Intent(requireContext(), PlayerActivity::class.java)
                            .putExtra("video_url", videoUrl)
                            .putExtra("is_vod", true)
                            .putExtra("item_id", item.id)
                            .putExtra("resume_position_sec", item.positionSec)
                    )
                }.onFailure {
                    Toast.makeText(requireContext(), "Не удалось открыть видео", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showStatus(eyebrow: String, title: String, message: String?, accent: Int, retry: Boolean) {
        // Only error cards get a retry action, which reruns loadCatalog; the other cards show no
        // button.
        binding.statusCard.show(eyebrow, title, message, accent, if (retry) ::loadCatalog else null)
    }

    private fun getDeviceId(): String = DeviceIdentity.quadroDeviceId(
        Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
    )

    companion object {
        private const val SPAN_COUNT = 4
        private const val CATALOG_LIMIT = 200

        // The device id is URL-encoded, and the limit is always CATALOG_LIMIT.
        fun buildCatalogUrl(apiBaseUrl: String, deviceId: String): String =
            "$apiBaseUrl/catalog/items?device_id=${URLEncoder.encode(deviceId, "UTF-8")}&limit=$CATALOG_LIMIT"

        /**
         * Reads `items` of a catalog or favorites answer. Without the vod feature every item is
         * locked; an item is in the playlist unless `is_playlist_excluded` says otherwise.
         */
        fun parseItems(body: String, canUseVod: Boolean): List<CatalogItemUi> {
            // A body without an items array gives an empty list; a body that is not a JSON object
            // throws, and the caller reports that as an error.
            val items = JSONObject(body).optJSONArray("items") ?: JSONArray()
            // Entries that are not objects, and entries whose id is missing or not positive, are
            // skipped.
            return (0 until items.length()).mapNotNull { index ->
                val item = items.optJSONObject(index) ?: return@mapNotNull null
                val id = item.optLong("id", -1L).takeIf { it > 0 } ?: return@mapNotNull null
                // optString returns the text "null" for a JSON null, so that text counts as a
                // missing cover. has_video defaults to true, a blank category falls into "Все",
                // and a zero or missing duration becomes null.
                CatalogItemUi(
                    id = id,
                    title = item.optString("title"),
                    coverUrl = item.optString("cover_url").takeIf { it.isNotBlank() && it != "null" },
                    hasVideo = item.optBoolean("has_video", true),
                    isLocked = !canUseVod,
                    isFavorite = item.optBoolean("is_favorite", false),
                    isPlaylistExcluded = item.optBoolean("is_playlist_excluded", false),
                    isFinished = item.optBoolean("is_finished", false),
                    watchProgressPercent = item.optInt("watch_progress_percent", 0),
                    durationSec = item.optInt("duration_sec", 0).takeIf { it > 0 },
                    category = item.optString("category").ifBlank { "Все" },
                    positionSec = item.optInt("position_sec", 0),
                )
            }
        }
    }
}

/**
 * Shows the status card with its texts in the accent colour; the action button appears only with
 * an action to run.
 */
internal fun ViewStatusCardBinding.show(eyebrow: String, title: String, message: String?, accent: Int, action: (() -> Unit)?) {
    // The accent colours both the side strip and the eyebrow text.
    statusCardRoot.visibility = View.VISIBLE
    statusAccent.setBackgroundColor(accent)
    statusEyebrow.text = eyebrow
    statusEyebrow.setTextColor(accent)
    statusTitle.text = title
    statusMessage.text = message.orEmpty()
    // A null or blank message hides the message line entirely.
    statusMessage.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
    statusActionButton.visibility = if (action != null) View.VISIBLE else View.GONE
    // Without an action the click listener is cleared as well, so an earlier retry cannot fire
    // from a hidden button.
    statusActionButton.setOnClickListener(action?.let { run -> View.OnClickListener { run() } })
}
