/*
 * Robolectric tests of the catalog and favorites pages reached from the side menu: tabs, badges,
 * focus, error retry, the playlist controls and item menu. signIn with a plan code decides which
 * features the pages allow.
 */
package com.example.quadroplayer

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CatalogFavoritesTest : StandInTest() {

    /**
     * Presses the given menu item and returns the same activity, so calls can chain.
     */
    private fun MainActivity.open(menuId: Int): MainActivity = also { pressMenu(it, menuId) }

    /**
     * Reads only the attached child views, in child order, not every adapter item.
     */
    private fun RecyclerView.texts(id: Int): List<String> =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * Fails if the position has no bound holder yet.
     */
    private fun RecyclerView.card(index: Int): View = findViewHolderForAdapterPosition(index)!!.itemView

    @Test
    fun catalogSwitchesCategoriesAndPlaysACard() {
        signIn("lite_m")
        val activity = launchMain().open(R.id.menuCatalog)
        val tabs = activity.findViewById<RecyclerView>(R.id.catalogTabsRecycler)
        val grid = activity.findViewById<RecyclerView>(R.id.catalogRecycler)
        // The first category has three tabs and four cards; the first subtitle is a one-hour
        // duration, and the fourth card carries the soon badge.
        waitUntil { tabs.childCount == 3 && grid.childCount == 4 }
        assertEquals(listOf("Утренний эфир", "Разговор о главном", "Вечерний выпуск", "Новый сезон"), grid.texts(R.id.titleView))
        assertEquals("1 ч", grid.texts(R.id.subtitleView)[0])
        assertEquals(View.VISIBLE, grid.card(3).findViewById<View>(R.id.badgeSoon).visibility)

        // Clicking the second tab reloads the grid with that category's two cards and changes the
        // section title.
        tabs.getChildAt(1).performClick()
        waitUntil { grid.childCount == 2 }
        assertEquals("Фильмы", activity.findViewById<TextView>(R.id.catalogSectionTitle).text.toString())
        // With lite_m the VOD feature is on, so no lock shows. A click starts PlayerActivity with
        // the media URL, the VOD flag and the item id.
        assertEquals(View.GONE, grid.card(0).findViewById<View>(R.id.badgeLock).visibility)
        grid.card(0).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("${backend.baseUrl}/media/vod/201.wav", intent.getStringExtra("video_url"))
        assertTrue(intent.getBooleanExtra("is_vod", false))
        assertEquals(201L, intent.getLongExtra("item_id", -1))
    }

    @Test
    fun catalogWithoutTheVodFeatureShowsLockedCardsThatDoNotPlay() {
        // Without signIn the account lacks VOD: cards show the lock badge, and a click starts
        // nothing and requests no play URL.
        val activity = launchMain().open(R.id.menuCatalog)
        val grid = activity.findViewById<RecyclerView>(R.id.catalogRecycler)
        waitUntil { grid.childCount == 4 }
        assertEquals(View.VISIBLE, grid.card(0).findViewById<View>(R.id.badgeLock).visibility)
        grid.card(0).performClick()
        waitUntil { true }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(backend.requests.none { it.path.endsWith("/play") })
    }

    @Test
    fun catalogCardsLeadLeftToTheMenuAndUpToTheChips() {
        signIn("lite_m")
        val activity = launchMain().open(R.id.menuCatalog)
        val grid = activity.findViewById<RecyclerView>(R.id.catalogRecycler)
        waitUntil { grid.childCount == 4 }
        // Only the first card points left to its menu item; the others leave left moves to the
        // default focus search.
        assertEquals(R.id.menuCatalog, grid.card(0).nextFocusLeftId)
        assertEquals(View.NO_ID, grid.card(1).nextFocusLeftId)
        grid.card(1).requestFocus()
        // Up from a card is consumed and moves focus to the tab strip.
        assertTrue(grid.card(1).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        waitUntil { activity.findViewById<RecyclerView>(R.id.catalogTabsRecycler).hasFocus() }
        grid.card(0).requestFocus()
        assertTrue("the last row keeps focus", grid.card(0).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
    }

    @Test
    fun catalogErrorOffersARetry() {
        // Only the first catalog request fails, so the retry's request succeeds.
        backend.failNextRequest("/catalog/items")
        val activity = launchMain().open(R.id.menuCatalog)
        // The retry button is looked up inside the catalog title's parent, which holds the page's
        // own status block.
        val retry = activity.findViewById<View>(R.id.catalogTitle).parent.let { (it as View).findViewById<TextView>(R.id.statusActionButton) }
        waitUntil { retry.isShown }
        assertEquals("Повторить", retry.text.toString())
        retry.performClick()
        val grid = activity.findViewById<RecyclerView>(R.id.catalogRecycler)
        // After a successful retry the cards appear and the status block hides.
        waitUntil { grid.childCount == 4 && !retry.isShown }
    }

    @Test
    fun favoritesPlaylistMovesPlaysAndKeepsShuffleAndRepeat() {
        signIn("lite_m")
        val activity = launchMain().open(R.id.menuFavorites)
        val grid = activity.findViewById<RecyclerView>(R.id.favoritesRecycler)
        val title = activity.findViewById<TextView>(R.id.playlistCurrentTitle)
        // Three favorites load; the first is the current playlist entry and carries the favorite
        // badge.
        waitUntil { grid.childCount == 3 }
        assertEquals("Утренний эфир", title.text.toString())
        assertEquals(View.VISIBLE, grid.card(0).findViewById<View>(R.id.favoriteBadge).visibility)

        // Next moves the current entry to the second favorite without starting playback.
        activity.findViewById<View>(R.id.playlistNextButton).performClick()
        assertEquals("Город у моря", title.text.toString())
        activity.findViewById<View>(R.id.playlistShuffleButton).performClick()
        activity.findViewById<View>(R.id.playlistRepeatButton).performClick()
        // One press each turns shuffle on and sets repeat mode 1, the mode that a repeat_mode of
        // all parses to. Both settings are saved in PlaylistControlStateStore and named in the
        // stats line.
        val state = PlaylistControlStateStore.load(RuntimeEnvironment.getApplication())
        assertEquals(true to 1, state.shuffleEnabled to state.repeatMode)
        assertTrue(activity.findViewById<TextView>(R.id.playlistStatsText).text.contains("перемешано · повтор всех"))

        activity.findViewById<View>(R.id.playlistPlayButton).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // Play passes the whole list in its original order even with shuffle on, together with the
        // current index and id and the saved shuffle and repeat settings.
        assertEquals(listOf(101L, 201L, 301L), intent.getLongArrayExtra("playlist_item_ids")!!.toList())
        assertEquals(1, intent.getIntExtra("playlist_index", -1))
        assertEquals(201L, intent.getLongExtra("item_id", -1))
        assertTrue(intent.getBooleanExtra("is_playlist_mode", false) && intent.getBooleanExtra("playlist_shuffle_enabled", false))
        assertEquals(1, intent.getIntExtra("playlist_repeat_mode", 0))
    }

    @Test
    fun favoritesItemMenuExcludesThenDeletesTheFocusedFirstCard() {
        signIn("lite_m")
        val activity = launchMain().open(R.id.menuFavorites)
        val grid = activity.findViewById<RecyclerView>(R.id.favoritesRecycler)
        waitUntil { grid.childCount == 3 }

        val menu = activity.findViewById<View>(R.id.playlistItemMenuOverlay)
        // A long click opens the item menu. Its toggle excludes the first favorite, so the current
        // entry moves to the second and the stats count only the two included items.
        grid.card(0).performLongClick()
        assertEquals(View.VISIBLE, menu.visibility)
        activity.findViewById<View>(R.id.playlistMenuToggleAction).performClick()
        waitUntil { grid.card(0).findViewById<View>(R.id.playlistExcludedBadge).isShown }
        assertEquals("Город у моря", activity.findViewById<TextView>(R.id.playlistCurrentTitle).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.playlistStatsText).text.startsWith("1 из 2 в плейлисте"))

        // Deleting the first card, which holds the focus, leaves the focus on the page.
        grid.card(0).performLongClick()
        activity.findViewById<View>(R.id.playlistMenuDeleteAction).performClick()
        waitUntil { grid.childCount == 2 }
        // Delete removes item 101 on the backend, leaving 201 and 301, and closes the menu.
        assertEquals(setOf(201L, 301L), backend.favoriteIds())
        assertEquals(View.GONE, menu.visibility)
        // After half a second of clock time the favorites page is still shown and its grid still
        // holds focus.
        advance(500)
        assertTrue(visiblePage(activity) is FavoritesFragment)
        assertTrue(grid.hasFocus())
    }

    @Test
    fun favoritesNeedTheirFeature() {
        // signIn without a plan code gives an account without favorites. The page shows its
        // unavailable status and never requests favorites.
        signIn()
        val activity = launchMain().open(R.id.menuFavorites)
        val status = activity.findViewById<View>(R.id.favoritesRecycler).rootView
            .findViewById<View>(R.id.favoritesTitle).parent.let { (it as View).findViewById<TextView>(R.id.statusTitle) }
        waitUntil { status.isShown }
        assertEquals("Избранное недоступно на данном тарифе", status.text.toString())
        assertTrue(backend.requests("/catalog/favorites").isEmpty())
    }
}
