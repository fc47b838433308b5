/*
 * Drives the app's TV shell through MainActivity on a television-sized landscape screen and checks
 * it against the backend. The areas covered are launch data, the offline dialog, back handling and
 * page history, menu focus, the account entry, paywall routing, the live button and the preview
 * player. Each test first sets backend state with signIn or authorizeDevice, because the shell's
 * first /home answers read that state. It then launches and uses the base class's waitUntil,
 * waitAdvancing and advance to run the main looper and move its clock. Assertions read views, the
 * shell's child fragments, the activities that were started and the requests the backend recorded.
 */
package com.example.quadroplayer

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class ShellHomeTest : StandInTest() {

    /**
     * Turns a TextView's CharSequence into a String so that assertEquals and Regex compare plain
     * text.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun launchCountsTheSessionAndShowsHomeDataForAPaidPlan() {
        // The plan must be set before launch, since launchMain waits for the shell's first /home
        // answers and the status line and paywall come from them.
        signIn("prem_m")
        val activity = launchMain()
        // A single launch stores session id 1 in the app's private preferences. A value of 0 would
        // be the getLong default, meaning nothing was written.
        assertEquals(1L, activity.getSharedPreferences("quadro_player_prefs", Context.MODE_PRIVATE).getLong("app_ui_session_id", 0))
        // The heartbeat and device info are sent off the main thread, so the test polls the
        // backend's request log until both have arrived.
        waitUntil { backend.requests("/client/app/heartbeat").isNotEmpty() && backend.requests("/device/info").isNotEmpty() }
        // The device id sent is "tv-" plus the ANDROID_ID that the base class puts into
        // Settings.Secure before launch.
        assertEquals(deviceId, backend.requests("/device/info").last().body.let { org.json.JSONObject(it).getString("device_id") })

        waitUntil { activity.text(R.id.currentTitle) == "Сейчас в эфире: Утренний эфир" }
        // Expects the live progress to be near the middle of the current programme, with five
        // points of tolerance either way.
        assertTrue(activity.findViewById<android.widget.ProgressBar>(R.id.liveProgress).progress in 45..55)
        // The expected expiry is now plus 30 days (30 × 86,400,000 ms), formatted dd.MM.yyyy in
        // the default locale.
        val expiry = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 30L * 86_400_000))
        // Allows either case for the first letter of the second line. The first argument prints
        // the actual text if the match fails.
        assertTrue(activity.text(R.id.subscriptionStatus), activity.text(R.id.subscriptionStatus).matches(Regex("Комфорт\\+\\n[дД]о $expiry")))
        assertEquals("👤 Анна Смирнова", activity.text(R.id.accountEntry))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.paywallContainer).visibility)

        // The rows are the programmes after the current one; the first becomes current when its
        // time comes and is highlighted then.
        backend.endCurrentProgramIn(3)
        // Counts the /home requests so far, so the wait below can see the refresh that follows the
        // end of the current programme.
        val loads = backend.requests("/home").size
        // That refresh runs on a timer. The looper clock moves a minute per round, for at most
        // three rounds, until a new /home request is logged.
        waitAdvancing(stepMs = 60_000, rounds = 3) { backend.requests("/home").size > loads }
        // The real sleep gives the refresh's network thread time to answer. The waitUntil that
        // always holds then idles the main looper once to apply that answer.
        Thread.sleep(300)
        waitUntil { true }
        backend.close() // later refreshes fail and leave the rows in place
        waitUntil { true }
        val epg = activity.findViewById<LinearLayout>(R.id.epgContainer)
        assertEquals(2, epg.childCount)
        val next = epg.getChildAt(0) as TextView
        // A row that is not yet current is drawn opaque grey. 0xFFBBBBBB is a Long literal in
        // Kotlin because it exceeds Int.MAX_VALUE, so toInt gives the ARGB int that
        // currentTextColor returns.
        assertEquals(0xFFBBBBBB.toInt(), next.currentTextColor)
        // The real pause and the minute on the clock let the first row's start time pass.
        // isAttachedToWindow then shows that the same view was recoloured, not replaced.
        Thread.sleep(3_000)
        advance(60_000)
        assertTrue(next.text.toString(), next.isAttachedToWindow && next.currentTextColor == android.graphics.Color.WHITE)
    }

    @Test
    fun statusLineNamesATrial() {
        signIn("trial")
        val activity = launchMain()
        // Only the first line of the status is checked for a trial plan.
        waitUntil { activity.text(R.id.subscriptionStatus).startsWith("Пробный период\n") }
    }

    @Test
    fun lostNetworkShowsTheDialogAndItsReturnReloadsThePages() {
        val activity = launchMain()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // Capabilities with nothing added report neither internet nor validation, which reads as
        // offline.
        val offline = ShadowNetworkCapabilities.newInstance()
        shadowOf(connectivity).setNetworkCapabilities(network, offline)
        // Setting capabilities on the shadow does not notify anyone, so the test calls each
        // registered callback's onLost itself.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        advance(600)
        // The offline dialog is an AppCompat AlertDialog. ShadowAlertDialog only tracks
        // android.app.AlertDialog, so the dialog is looked up through ShadowDialog instead.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Нет подключения к интернету", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        val online = ShadowNetworkCapabilities.newInstance()
        // Both INTERNET and VALIDATED are needed to count as online, as in the base class's setup.
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, online)
        // Taken before onAvailable, so the wait below proves that the return of the network caused
        // a new /home load.
        val homeRequests = backend.requests("/home").size
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        advance(600)
        assertFalse(dialog.isShowing)
        waitUntil { backend.requests("/home").size > homeRequests }
    }

    @Test
    fun backAsksToExitFromTheMenuAndWalksThePageHistoryFromContent() {
        val activity = launchMain()
        pressMenu(activity, R.id.menuCatalog)
        waitUntil { visiblePage(activity) is CatalogFragment }
        pressMenu(activity, R.id.menuSettings)
        waitUntil { visiblePage(activity) is SettingsFragment }
        // With focus in the content area, back walks the page history. With focus on the menu
        // (further down), back asks to exit instead.
        activity.findViewById<View>(R.id.shellContentContainer).requestFocus()
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { visiblePage(activity) is CatalogFragment }
        activity.findViewById<View>(R.id.shellContentContainer).requestFocus()
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { visiblePage(activity) is HomeFragment }

        activity.findViewById<View>(R.id.menuHome).requestFocus()
        activity.onBackPressedDispatcher.onBackPressed()
        // The exit prompt opened from the menu is a framework AlertDialog with its own layout
        // holding btnStayInApp.
        val exitDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(exitDialog.isShowing)
        exitDialog.findViewById<View>(R.id.btnStayInApp).performClick()
        assertFalse(exitDialog.isShowing)

        // A held BACK key is simulated by calling onKeyDown and then onKeyLongPress directly. It
        // opens a different, AppCompat dialog whose positive button finishes the activity.
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, back)
        val longPressDialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Выйти из приложения?", longPressDialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        longPressDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun aRecreatedShellShowsItsRestoredPagesWithoutSecondCopies() {
        // Built without launchMain, so there is no wait for /home and no currentFocus listener.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { visiblePage(controller.get()) is HomeFragment }
        pressMenu(controller.get(), R.id.menuCatalog)
        recreateWithFocusKept(controller)
        val activity = controller.get()
        waitUntil { visiblePage(activity) is CatalogFragment }
        pressMenu(activity, R.id.menuHome)
        val pages = shell(activity).childFragmentManager.fragments
        // A tag appearing twice would mean that restored pages sit beside freshly added copies.
        // Every tag must be unique.
        assertEquals(pages.map { it.tag }.distinct(), pages.map { it.tag })
        // Page fragments are tagged with their ShellPage name, and after going Home only HOME is
        // visible.
        assertEquals(listOf(ShellPage.HOME.name), pages.filter { it.isVisible }.map { it.tag })
    }

    /**
     * Recreates the activity as a TV does: its window gives the saved focus back to its view. Under
     * Robolectric the restored views report touch mode until they are attached, so that focus is
     * given back at the new window's first layout, before the menu's auto-open can run.
     */
    private fun recreateWithFocusKept(controller: ActivityController<MainActivity>) {
        val old = controller.get()
        // The focused view is remembered by id, so the matching view in the new instance can be
        // found. A view must have focus at this point, or the !! throws.
        val focusedId = old.window.decorView.findFocus()!!.id
        val giveFocusBack = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // The callback is registered on the application, so it also sees the old instance.
                // Only a new instance gets the listener.
                if (activity === old) return
                val decor = activity.window.decorView
                decor.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself so that focus is requested only at the first
                        // layout, not at every later one.
                        decor.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        activity.findViewById<View>(focusedId).requestFocus()
                    }
                })
            }
            // The remaining lifecycle events do nothing.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        old.application.registerActivityLifecycleCallbacks(giveFocusBack)
        controller.recreate()
        // The callback is removed right after the recreate, so later activities in the test are
        // not affected.
        old.application.unregisterActivityLifecycleCallbacks(giveFocusBack)
    }

    @Test
    fun backToAPageWithNothingToFocusStaysThereOnItsMenuItem() {
        val activity = launchMain()
        pressMenu(activity, R.id.menuFavorites)
        pressMenu(activity, R.id.menuSubscriptions)
        val plans = activity.findViewById<android.view.ViewGroup>(R.id.subscriptionsRecycler)
        waitUntil { plans.childCount > 0 }
        // DPAD_RIGHT from the menu item moves focus into the plan list, so the back press below
        // starts from the content area.
        activity.findViewById<View>(R.id.menuSubscriptions).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        waitUntil { plans.hasFocus() }
        // Going back lands on Favorites. It has nothing to focus, so focus has to fall on its menu
        // item.
        activity.onBackPressedDispatcher.onBackPressed()
        advance(500)
        assertTrue(visiblePage(activity) is FavoritesFragment)
        assertTrue(activity.findViewById<View>(R.id.menuFavorites).isFocused)
    }

    @Test
    fun pageHistoryKeepsTheLastTwentyPages() {
        val activity = launchMain()
        // The twelve rounds make 24 page changes after Home, which is more than the 20 pages the
        // history keeps.
        repeat(12) {
            pressMenu(activity, R.id.menuCatalog)
            waitUntil { visiblePage(activity) is CatalogFragment }
            pressMenu(activity, R.id.menuSettings)
            waitUntil { visiblePage(activity) is SettingsFragment }
        }
        waitUntil { visiblePage(activity) is SettingsFragment }
        var steps = 0
        // Presses back from the content area until the visible fragment instance stays the same,
        // counting each press that changed the page. With more than 20 changes made, the count
        // must be exactly 20.
        while (true) {
            val before = visiblePage(activity)
            activity.findViewById<View>(R.id.shellContentContainer).requestFocus()
            activity.onBackPressedDispatcher.onBackPressed()
            waitUntil { true }
            if (visiblePage(activity) === before) break
            steps++
        }
        assertEquals(20, steps)
        // Once the history is used up, focus sits on the menu item of the page left on screen.
        assertTrue(activity.findViewById<View>(R.id.menuSettings).isFocused)
    }

    @Test
    fun menuOpensPagesByClickAndByRestingFocusWithItsSound() {
        val activity = launchMain()
        pressMenu(activity, R.id.menuFavorites)
        waitUntil { visiblePage(activity) is FavoritesFragment }

        val settingsItem = activity.findViewById<View>(R.id.menuSettings)
        settingsItem.requestFocus()
        // Focus alone opens a page once it has rested. The page has not changed after 100 ms but
        // has changed after 300 ms in total.
        advance(100)
        assertTrue(visiblePage(activity) is FavoritesFragment)
        advance(200)
        waitUntil { visiblePage(activity) is SettingsFragment }
        // SoundManager's soundPool is private, so it is read by reflection to ask the Robolectric
        // shadow whether the focus sound played.
        val soundPool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundManager)
        assertTrue(shadowOf(soundPool as android.media.SoundPool).wasResourcePlayed(R.raw.focus_move))

        // DPAD_RIGHT from a menu item moves focus into the page it opened.
        settingsItem.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        waitUntil { visiblePage(activity)!!.view!!.hasFocus() }
    }

    @Test
    fun accountEntrySignsInThenOpensTheProfile() {
        val activity = launchMain()
        assertEquals("Войти", activity.text(R.id.accountEntry))
        activity.findViewById<View>(R.id.accountEntry).performClick()
        // The sign-in screen is started for a result, so the shell can reload once a result comes
        // back.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AuthActivity::class.java.name, request.intent.component!!.className)

        // The device is authorized on the backend before the result is delivered, so the reloads
        // that follow see a signed-in account.
        signIn()
        val homes = backend.requests("/home").size
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil { backend.requests("/home").size >= homes + 2 } // the shell and a new Home page reload
        // The account label may change only on a timer, so the clock moves 30 s per round, for up
        // to four rounds.
        waitAdvancing(stepMs = 30_000, rounds = 4) { activity.text(R.id.accountEntry) == "👤 Анна Смирнова" }
        val accountEntry = activity.findViewById<View>(R.id.accountEntry)
        accountEntry.requestFocus() // a remote focuses the entry before OK
        accountEntry.performClick()
        waitUntil { visiblePage(activity) is ProfileFragment }
    }

    @Test
    fun paywallSendsSignedOutUsersToSignIn() {
        val activity = launchMain()
        waitUntil { activity.findViewById<View>(R.id.paywallContainer).isShown }
        assertEquals("Требуется авторизация", activity.text(R.id.paywallTitle))
        activity.findViewById<View>(R.id.paywallAction).performClick()
        // nextStartedActivity takes the intent from Robolectric's queue. The null check further
        // down therefore sees only activities started after this point.
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btnLiveStream).performClick()
        assertNull("the sign-in screen is not stacked twice", shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun paywallSendsSignedInUsersWithoutAPlanToSubscriptions() {
        signIn()
        val activity = launchMain()
        waitUntil { activity.text(R.id.paywallTitle) == "Подписка не активна" }
        assertEquals("Открыть подписки", activity.text(R.id.paywallAction))
        activity.findViewById<View>(R.id.btnLiveStream).performClick()
        waitUntil { visiblePage(activity) is SubscriptionsFragment }
    }

    @Test
    fun paywallSendsADeviceOverTheLimitToProfileOrSubscriptions() {
        // Two other authorized devices put this device over the account's device limit once it
        // signs in.
        backend.authorizeDevice("tv-first")
        backend.authorizeDevice("tv-second")
        signIn()
        val activity = launchMain()
        waitUntil { activity.text(R.id.paywallTitle) == "Превышен лимит устройств" }
        activity.findViewById<View>(R.id.paywallAction).performClick()
        waitUntil { visiblePage(activity) is ProfileFragment }
        pressMenu(activity, R.id.menuHome)
        waitUntil { visiblePage(activity) is HomeFragment }
        // A minute on the clock passes before the paywall offers its subscribe action.
        advance(60_000)
        waitUntil { activity.findViewById<View>(R.id.paywallSubscribeAction).isShown }
        activity.findViewById<View>(R.id.paywallSubscribeAction).performClick()
        waitUntil { visiblePage(activity) is SubscriptionsFragment }
    }

    @Test
    fun liveButtonOpensLivePlaybackWithAnActivePlan() {
        signIn("lite_m")
        val activity = launchMain()
        // Waits for both the manager's state and the hidden paywall, so the click is handled as
        // coming from a subscriber.
        waitUntil { SubscriptionManager.isActive && !activity.findViewById<View>(R.id.paywallContainer).isShown }
        activity.findViewById<View>(R.id.btnLiveStream).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("manual", started.getStringExtra("live_open_source"))
    }

    @Test
    fun previewPlaysMutedAndLoopingAndIsReleasedOnPause() {
        // Built without launchMain, so the preview player is inspected straight after setup.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val preview = controller.get().findViewById<PlayerView>(R.id.livePreview)
        val player = preview.player!!
        assertEquals("https://media.example/preview_avc/index.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The preview plays muted (volume 0) and repeats its whole playlist.
        assertEquals(0f, player.volume)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        // Pausing releases the player and detaches it from the view.
        controller.pause()
        assertNull(preview.player)
        controller.resume()
        // After resuming, a new player instance is attached within 300 ms of looper time.
        advance(300)
        assertTrue(preview.player != null && preview.player !== player)
    }

}
