/*
 * Shows the device's favorites as a four-column grid with a playlist card above it, and starts
 * playlist playback in PlayerActivity. The playlist is the favorites minus those the user took out
 * of it. Those excluded ids live in a local SharedPreferences string set, not on the server, and
 * loadFavorites merges them into each item after fetching. currentIndex always counts within the
 * playlist, not the grid, so grid clicks are translated by id through playlistItems. Shuffle and
 * repeat come from PlaylistControlStateStore and are handed to the player together with the item
 * ids. A long press opens a menu that takes an item out of the playlist, or removes it from
 * favorites on the server.
 */
package com.example.quadroplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.example.quadroplayer.databinding.FragmentFavoritesBinding
import java.util.concurrent.Executors
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FavoritesFragment : Fragment(), ShellContent {

    private var _binding: FragmentFavoritesBinding? = null
    private val binding get() = _binding!!

    private val http = DeviceHttpClient.create()
    private val networkExecutor = Executors.newSingleThreadExecutor()
    private lateinit var favoritesAdapter: CatalogAdapter

    /**
     * Every loaded favorite, excluded ones included; playlistItems derives the playlist from it on
     * each call, so it always reflects the latest list.
     */
    private var items: List<CatalogFragment.CatalogItemUi> = emptyList()
    /**
     * Index into playlistItems(), shown 1-based on the card.
     */
    private var currentIndex = 0
    /**
     * The item the long-press menu acts on; it is null while the menu is closed.
     */
    private var menuItem: CatalogFragment.CatalogItemUi? = null
    private var dirty = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFavoritesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Grid positions differ from playlist positions, so a click is mapped by id. An excluded
        // item maps to -1, which playFrom ignores.
        favoritesAdapter = CatalogAdapter(
            menuLeftId = R.id.menuFavorites,
            spanCount = SPAN_COUNT,
            subtitleBuilder = DurationLabel,
            onItemClick = { item -> playFrom(playlistItems().indexOfFirst { it.id == item.id }) },
            onItemLongClick = ::openItemMenu,
            onExitUpFromTopRow = { binding.playlistPlayButton.requestFocus() },
        )
        binding.favoritesRecycler.layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT)
        binding.favoritesRecycler.adapter = favoritesAdapter
        binding.favoritesRecycler.itemAnimator = null
        binding.favoritesTitle.text = "Избранное"
        binding.favoritesSectionTitle.text = "Мои видео"
        binding.playlistHintText.text = "Удерживайте OK на карточке, чтобы открыть меню"
        binding.statusCard.statusActionButton.enableStatusCardAction(R.id.menuFavorites)

        binding.playlistPrevButton.setOnClickListener { moveCurrent(-1) }
        binding.playlistNextButton.setOnClickListener { moveCurrent(+1) }
        binding.playlistPlayButton.setOnClickListener { playFrom(currentIndex) }
        binding.playlistShuffleButton.setOnClickListener {
            val state = PlaylistControlStateStore.load(requireContext())
            // The store holds the shared state; the card re-reads it to update the button's alpha.
            PlaylistControlStateStore.save(requireContext(), !state.shuffleEnabled, state.repeatMode)
            renderPlaylistCard()
        }
        binding.playlistRepeatButton.setOnClickListener {
            val state = PlaylistControlStateStore.load(requireContext())
            // Repeat cycles 0 (off) → 1 (all) → 2 (one) → 0.
            PlaylistControlStateStore.save(requireContext(), state.shuffleEnabled, (state.repeatMode + 1) % 3)
            renderPlaylistCard()
        }
        listOf(
            binding.playlistPrevButton,
            binding.playlistPlayButton,
            binding.playlistNextButton,
            binding.playlistShuffleButton,
            binding.playlistRepeatButton,
        ).forEach { button ->
            button.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(if (hasFocus) R.drawable.bg_focus_soft else R.drawable.bg_dialog_button_rest)
            }
        }
        // Pressing left from the first button goes to the side menu item.
        binding.playlistPrevButton.nextFocusLeftId = R.id.menuFavorites

        binding.playlistMenuToggleAction.setOnClickListener { menuItem?.let(::togglePlaylistExcluded) }
        binding.playlistMenuDeleteAction.setOnClickListener { menuItem?.let(::removeFromFavorites) }
        // Back is handled on key-up: it closes the menu and is consumed, so it does not leave the
        // screen.
        binding.playlistItemMenuOverlay.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                closeItemMenu()
                true
            } else {
                false
            }
        }
        loadFavorites()
    }

    override fun onDestroyView() {
        binding.favoritesRecycler.adapter = null
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        networkExecutor.shutdownNow()
    }

    override fun requestInitialFocus() {
        if (_binding == null) return
        when {
            // The retry button comes first, then the play button; when neither is shown, focus
            // stays where it is.
            binding.statusCard.statusActionButton.isShown -> binding.statusCard.statusActionButton.requestFocus()
            binding.playlistControlCard.isShown -> binding.playlistPlayButton.requestFocus()
        }
    }

    fun refreshIfDirty() {
        if (!dirty || _binding == null) return
        dirty = false
        loadFavorites()
    }

    fun scrollToTopForEntry() {
        if (_binding == null) return
        binding.favoritesRecycler.scrollToPosition(0)
    }

    /**
     * With showLoading false the current content stays on screen during a silent reload, as after
     * a removal.
     */
    fun loadFavorites(showLoading: Boolean = true) {
        if (_binding == null) return
        // Without the favorites feature, no request is made.
        if (!SubscriptionManager.canUseFavorites()) {
            showStatus("Недоступно", "Избранное недоступно на данном тарифе", "Оформите подписку с избранным, чтобы собирать свои видео.", retry = false)
            return
        }
        if (showLoading) showStatus("Загрузка", "Загружаем избранное", null, retry = false)
        val deviceId = getDeviceId()
        // Exclusions are read on the main thread and captured by the task.
        val excluded = excludedIds(requireContext())
        networkExecutor.execute {
            val result = runCatching {
                val request = Request.Builder()
                    .url(PlaylistControlEndpoints.favorites(API_BASE_URL, deviceId, FAVORITES_LIMIT))
                    .get()
                    .build()
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    // Every returned item is a favorite by definition, and its exclusion comes
                    // from the local set, replacing whatever the server sent.
                    CatalogFragment.parseItems(response.body?.string().orEmpty(), SubscriptionManager.canUseVod())
                        .map { it.copy(isFavorite = true, isPlaylistExcluded = it.id.toString() in excluded) }
                }
            }
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                result.fold(::applyItems) {
                    showStatus("Ошибка", "Не удалось загрузить избранное", it.message, retry = true)
                }
            }
        }
    }

    private fun applyItems(loaded: List<CatalogFragment.CatalogItemUi>) {
        items = loaded
        favoritesAdapter.preloadCovers(loaded)
        // The grid is updated even when the list is empty, so removed cards disappear.
        favoritesAdapter.submitItems(loaded)
        if (loaded.isEmpty()) {
            showStatus("Пусто", "В избранном пока ничего нет", "Добавляйте видео в избранное в приложении на телефоне.", retry = false)
            return
        }
        binding.statusCard.statusCardRoot.visibility = View.GONE
        binding.favoritesContentContainer.visibility = View.VISIBLE
        binding.playlistControlCard.visibility = View.VISIBLE
        // Clamps to the playlist, which may have shrunk; e.g. index 4 with three playlist items
        // becomes 2, and an empty playlist gives 0.
        currentIndex = currentIndex.coerceIn(0, (playlistItems().size - 1).coerceAtLeast(0))
        renderPlaylistCard()
    }

    private fun playlistItems() = items.filterNot { it.isPlaylistExcluded }

    private fun renderPlaylistCard() {
        val playlist = playlistItems()
        val current = playlist.getOrNull(currentIndex)
        binding.playlistCurrentTitle.text = current?.title ?: "Плейлист пуст"
        binding.playlistProgressBar.progress =
            if (current?.isFinished == true) 100 else current?.watchProgressPercent?.coerceIn(0, 100) ?: 0
        val coverUrl = current?.coverUrl
        if (coverUrl != null) {
            CatalogAdapter.PosterLoader.load(coverUrl, binding.playlistCurrentPoster, R.drawable.cart_1)
        } else {
            binding.playlistCurrentPoster.setImageResource(R.drawable.cart_1)
        }
        val state = PlaylistControlStateStore.load(requireContext())
        // The position is 1-based, and 0 when the playlist is empty.
        binding.playlistStatsText.text = buildStatsText(
            total = items.size,
            inPlaylist = playlist.size,
            position = if (current != null) currentIndex + 1 else 0,
            shuffleEnabled = state.shuffleEnabled,
            repeatMode = state.repeatMode,
        )
        // Buttons whose mode is off are dimmed to 0.45 alpha.
        binding.playlistShuffleButton.alpha = if (state.shuffleEnabled) 1f else 0.45f
        binding.playlistRepeatButton.alpha = if (state.repeatMode != 0) 1f else 0.45f
    }

    private fun moveCurrent(step: Int) {
        val size = playlistItems().size
        if (size == 0) return
        // Wraps in both directions; adding size before the modulo keeps the result non-negative,
        // e.g. index 0, step -1, size 4 gives 3.
        currentIndex = (currentIndex + step + size) % size
        renderPlaylistCard()
    }

    /**
     * Plays the playlist (favorites not taken out of it) from the given position, with the stored
     * shuffle and repeat, as the remote control's PLAY does.
     */
    private fun playFrom(index: Int) {
        val playlist = playlistItems()
        // An out-of-range index, including -1, does nothing.
        val item = playlist.getOrNull(index) ?: return
        if (item.isLocked || !item.hasVideo) {
            Toast.makeText(requireContext(), "Недоступно на данном тарифе", Toast.LENGTH_SHORT).show()
            return
        }
        currentIndex = index
        // The card moves to the chosen item before the URL request, so it shows that item even if
        // the request fails.
        renderPlaylistCard()
        val deviceId = getDeviceId()
        // Shuffle and repeat are read on the main thread, as they are when the request starts.
        val state = PlaylistControlStateStore.load(requireContext())
        networkExecutor.execute {
            val url = runCatching { VodPlaybackClient(API_BASE_URL, http).requestPlaybackUrl(item.id, deviceId) }
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                url.onSuccess { videoUrl ->
                    dirty = true
                    // The player receives the whole playlist as ids plus the starting index, and
                    // requests URLs for later items itself.
                    startActivity(
                        Intent(requireContext(), PlayerActivity::class.java)
                            .putExtra("video_url", videoUrl)
                            .putExtra("is_vod", true)
                            .putExtra("item_id", item.id)
                            .putExtra("is_playlist_mode", true)
                            .putExtra("playlist_item_ids", playlist.map { it.id }.toLongArray())
                            .putExtra("playlist_index", index)
                            .putExtra("playlist_shuffle_enabled", state.shuffleEnabled)
                            .putExtra("playlist_repeat_mode", state.repeatMode)
                            .putExtra("resume_position_sec", item.positionSec)
                    )
                }.onFailure {
                    Toast.makeText(requireContext(), "Не удалось открыть видео", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openItemMenu(item: CatalogFragment.CatalogItemUi) {
        menuItem = item
        binding.playlistMenuToggleAction.text =
            if (item.isPlaylistExcluded) "Вернуть в плейлист" else "Убрать из плейлиста"
        binding.playlistItemMenuOverlay.visibility = View.VISIBLE
        binding.playlistMenuToggleAction.requestFocus()
    }

    private fun closeItemMenu() {
        binding.playlistItemMenuOverlay.visibility = View.GONE
        menuItem = null
        binding.favoritesRecycler.requestFocus()
    }

    private fun togglePlaylistExcluded(item: CatalogFragment.CatalogItemUi) {
        val context = requireContext()
        val excluded = excludedIds(context).toMutableSet()
        // remove returns false when the id was absent, so this either adds or removes it: a
        // toggle.
        if (!excluded.remove(item.id.toString())) excluded.add(item.id.toString())
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_EXCLUDED_IDS, excluded).apply()
        closeItemMenu()
        // The list is updated locally, without a reload; applyItems then re-clamps currentIndex
        // against the changed playlist.
        applyItems(items.map { if (it.id == item.id) it.copy(isPlaylistExcluded = !it.isPlaylistExcluded) else it })
    }

    private fun removeFromFavorites(item: CatalogFragment.CatalogItemUi) {
        // The menu closes before the request; the task captures the item to remove.
        closeItemMenu()
        val deviceId = getDeviceId()
        networkExecutor.execute {
            val ok = runCatching {
                // A POST with an empty body to the favorite-toggle endpoint. A non-2xx answer or
                // an exception both count as failure.
                val request = Request.Builder()
                    .url(PlaylistControlEndpoints.favoriteToggle(API_BASE_URL, deviceId, item.id))
                    .post(ByteArray(0).toRequestBody())
                    .build()
                http.newCall(request).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            activity?.runOnUiThread {
                if (_binding == null) return@runOnUiThread
                if (ok) {
                    // Focus moves off the card first, so it stays on something the reload keeps.
                    moveFocusOffCard(items.indexOfFirst { it.id == item.id })
                    loadFavorites(showLoading = false)
                } else {
                    Toast.makeText(requireContext(), "Не удалось удалить из избранного", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Before a reload takes a card away, a card that stays takes its focus, else the page's menu item. */
    private fun moveFocusOffCard(position: Int) {
        val grid = binding.favoritesRecycler
        // Does nothing unless that card has focus; an unknown position (-1) has no view holder and
        // is skipped as well.
        if (grid.findViewHolderForAdapterPosition(position)?.itemView?.hasFocus() != true) return
        // Prefers the card before it, or the second card when the first is removed; if that card
        // is not laid out, the side menu item takes focus.
        val stays = grid.findViewHolderForAdapterPosition(if (position > 0) position - 1 else position + 1)?.itemView
        (stays ?: requireActivity().findViewById(R.id.menuFavorites)).requestFocus()
    }

    private fun showStatus(eyebrow: String, title: String, message: String?, retry: Boolean) {
        // Error cards use the warm accent and offer a retry, while the others are blue. Any status
        // hides the playlist card.
        val accent = if (retry) 0xFFFF7A59.toInt() else 0xFF1F6FEB.toInt()
        binding.playlistControlCard.visibility = View.GONE
        binding.statusCard.show(eyebrow, title, message, accent, if (retry) RetryLoadFavorites(this) else null)
    }

    private fun getDeviceId(): String = DeviceIdentity.quadroDeviceId(
        Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
    )

    companion object {
        private const val SPAN_COUNT = 4
        private const val FAVORITES_LIMIT = 100
        private const val PREFS_NAME = "favorites_playlist"
        private const val KEY_EXCLUDED_IDS = "excluded_item_ids"

        // Ids are stored as strings; the set is empty when nothing was saved.
        private fun excludedIds(context: Context): Set<String> =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(KEY_EXCLUDED_IDS, emptySet()).orEmpty()

        // E.g. total 5, inPlaylist 3, position 2, shuffle on and repeat 1 give "2 из 3 в плейлисте
        // · всего 5 · перемешано · повтор всех"; repeat values other than 1 and 2 read as no
        // repeat.
        fun buildStatsText(total: Int, inPlaylist: Int, position: Int, shuffleEnabled: Boolean, repeatMode: Int): String {
            val repeat = when (repeatMode) {
                1 -> "повтор всех"
                2 -> "повтор одного"
                else -> "без повтора"
            }
            val shuffle = if (shuffleEnabled) "перемешано" else "по порядку"
            return "$position из $inPlaylist в плейлисте · всего $total · $shuffle · $repeat"
        }
    }
}
