package com.example.quadroplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SubscriptionsPaymentProfileTest : StandInTest() {

    /**
     * Reads a TextView's text as a String and fails with an exception if the id is not in the
     * current layout.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun plansOf(activity: MainActivity): RecyclerView {
        pressMenu(activity, R.id.menuSubscriptions)
        val plans = activity.findViewById<RecyclerView>(R.id.subscriptionsRecycler)
        waitUntil { plans.isShown && plans.childCount == 3 }
        return plans
    }

    /**
     * Builds PaymentActivity straight from the given extras and runs it through setup, so each
     * payment scenario starts without the plan list or a calling activity.
     */
    private fun payment(extras: Intent.() -> Unit): PaymentActivity =
        Robolectric.buildActivity(PaymentActivity::class.java, Intent().apply(extras)).setup().get()

    /**
     * A minimal main-frame GET without a gesture. It is enough to hand a URL to the activity's
     * WebViewClient.shouldOverrideUrlLoading as if the page had navigated there.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun PaymentActivity.web(): WebView = findViewById(R.id.paymentWebView)

    @Test
    fun plansShowTheirCardsAndRetryAfterAnError() {
        backend.failNextRequest("/billing/plans")
        val activity = launchMain()
        pressMenu(activity, R.id.menuSubscriptions)
        // The retry button is searched for inside the parent of the screen title, reached from the
        // recycler's root view.
        val retry = activity.findViewById<View>(R.id.subscriptionsRecycler).rootView.findViewById<View>(R.id.screenTitle).parent
            .let { (it as View).findViewById<TextView>(R.id.statusActionButton) }
        waitUntil { retry.isShown }
        assertEquals("Повторить", retry.text.toString())
        retry.performClick()
        val plans = activity.findViewById<RecyclerView>(R.id.subscriptionsRecycler)
        waitUntil { plans.isShown && plans.childCount == 3 }
        val titles = (0 until 3).map { plans.getChildAt(it).findViewById<TextView>(R.id.planTitle).text.toString() }
        assertEquals(listOf("Комфорт", "Комфорт+", "Комфорт+ Год"), titles)
        assertTrue(plans.getChildAt(1).findViewById<TextView>(R.id.planPrice).text.contains("499"))
    }

    @Test
    fun choosingAPlanSignedOutOpensSignIn() {
        val activity = launchMain()
        // Without signIn the device is not authorized, so choosing any plan must start
        // AuthActivity for a result instead of payment.
        plansOf(activity).getChildAt(0).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun choosingAPlanOnAPaidPlanOpensPaymentAndItsResultRefreshes() {
        signIn("lite_m")
        val activity = launchMain()
        val plans = plansOf(activity)
        // The click waits for SubscriptionManager.isActive so the paid plan is known to the app
        // before the choice is made. The extras checked below are those of the active_paid
        // scenario.
        waitUntil { SubscriptionManager.isActive }
        plans.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val intent = started.intent
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        assertEquals("prem_m" to "active_paid", intent.getStringExtra("plan_code") to intent.getStringExtra("payment_scenario"))
        assertEquals("lite_m", intent.getStringExtra("current_plan_code"))
        // Amounts travel in kopecks: the current lite_m plan is 29_900 for one device and the
        // chosen prem_m plan is 49_900.
        assertEquals(29_900L to 49_900L, intent.getLongExtra("current_monthly_amount_kop", 0) to intent.getLongExtra("target_amount_kop", 0))

        // Request counts are taken before the result is delivered. The wait below then proves that
        // RESULT_OK caused a fresh load of both home data and plans, not just earlier loads.
        val homes = backend.requests("/home").size
        val loads = backend.requests("/billing/plans").size
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())
        waitUntil { backend.requests("/home").size > homes && backend.requests("/billing/plans").size > loads }
    }

    @Test
    fun paymentWithoutAPlanCloses() {
        // A blank plan code counts as no plan: the activity finishes at once with a toast instead
        // of showing the form.
        val activity = payment { putExtra("plan_code", " ") }
        assertTrue(activity.isFinishing)
        assertEquals("Не выбран тариф", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paymentCountsDevicesWithinItsBoundsAndPricesThem() {
        // 29_950 kop is 299,50 ₽ for one device. With two devices the total is 59_900 kop, and the
        // expected "599 ₽" shows that whole-rouble totals are printed without kopecks.
        val activity = payment {
            putExtra("plan_code", "lite_m"); putExtra("plan_title", "Комфорт"); putExtra("target_amount_kop", 29_950L)
        }
        assertEquals("299,50 ₽ / мес", activity.text(R.id.paymentPlanPrice))
        // The device count starts at 1, its lower bound, so minus starts disabled.
        val minus = activity.findViewById<View>(R.id.btnDeviceMinus)
        assertFalse(minus.isEnabled)
        activity.findViewById<View>(R.id.btnDevicePlus).performClick()
        assertEquals("Устройств: 2", activity.text(R.id.deviceCountText))
        assertEquals("599 ₽ / мес", activity.text(R.id.paymentPlanPrice))
        assertTrue(minus.isEnabled)
        // Sixty presses from 2 would reach 62, so the count stops at its upper bound of 50 and
        // plus is disabled there.
        repeat(60) { activity.findViewById<View>(R.id.btnDevicePlus).performClick() }
        assertEquals("Устройств: 50", activity.text(R.id.deviceCountText))
        assertFalse(activity.findViewById<View>(R.id.btnDevicePlus).isEnabled)
    }

    @Test
    fun paymentOrderOpensThePaymentPageAndFollowsItsOutcome() {
        signIn()
        val activity = payment {
            putExtra("plan_code", "prem_m"); putExtra("plan_title", "Комфорт+"); putExtra("payment_scenario", "new")
        }
        assertEquals("Создать заказ", activity.text(R.id.btnCardPayment))
        activity.findViewById<View>(R.id.btnCardPayment).performClick()
        waitUntil { shadowOf(activity.web()).lastLoadedUrl != null }
        assertTrue(shadowOf(activity.web()).lastLoadedUrl.startsWith("https://pay.tvservice.example/orders/"))
        assertEquals("prem_m", backend.requests("/billing/create-payment").last().query["plan_code"])
        val client = shadowOf(activity.web()).webViewClient

        // A plain-http payment link is consumed (true) and blocked with a toast. An https link to
        // another host is left to the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request("http://pay.tvservice.example/card")))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Небезопасная ссылка оплаты заблокирована" }
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), request("https://bank.example/3ds")))

        // A /fail return on the service's host brings back the form, and the button then offers to
        // pay the existing order instead of creating a new one.
        client.shouldOverrideUrlLoading(activity.web(), request("https://tvservice.example/fail?order=1"))
        waitUntil { activity.findViewById<View>(R.id.contentView).isShown }
        assertEquals("Оплатить заказ", activity.text(R.id.btnCardPayment))
        // Reopening the payment page and then pressing Back must close only the page, leaving the
        // form visible and the activity running.
        activity.findViewById<View>(R.id.btnCardPayment).performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("Back leaves the payment page first", activity.findViewById<View>(R.id.contentView).isShown && !activity.isFinishing)

        activity.findViewById<View>(R.id.btnCardPayment).performClick()
        // A /success return finishes the activity with RESULT_OK, the result the plans test above
        // shows the main screen reloading on.
        client.shouldOverrideUrlLoading(activity.web(), request("https://tvservice.example/success"))
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /**
     * Builds an active_paid payment for an account on lite_m with deviceCount devices. The current
     * monthly amount scales with the count, so 2 devices give 59_800 kop.
     */
    private fun activePaidPayment(planCode: String, amountKop: Long, deviceCount: Int = 1) = payment {
        putExtra("plan_code", planCode); putExtra("plan_title", planCode); putExtra("payment_scenario", "active_paid")
        putExtra("current_plan_code", "lite_m"); putExtra("current_plan_title", "Комфорт")
        putExtra("current_device_count", deviceCount); putExtra("target_amount_kop", amountKop)
        putExtra("current_monthly_amount_kop", 29_900L * deviceCount)
    }

    @Test
    fun upgradeOnAPaidPlanIsConfirmedAndAppliedNow() {
        signIn("lite_m")
        val activity = activePaidPayment("prem_m", 49_900L)
        assertEquals("Подтвердить переход", activity.text(R.id.btnCardPayment))
        assertTrue(activity.text(R.id.paymentScenarioMessage).contains("будет выполнен сразу после подтверждения"))
        activity.findViewById<View>(R.id.btnCardPayment).performClick()
        waitUntil { activity.text(R.id.btnCardPayment) == "Оплатить продление" }
        assertTrue(activity.text(R.id.paymentScenarioMessage).startsWith("Переход подтвержден. Новая дата подписки:"))
        assertEquals(1, backend.requests("/billing/subscription/change-device").size)
        assertTrue(backend.requests("/billing/create-payment").isEmpty())
    }

    @Test
    fun fewerDevicesOnAPaidPlanAreScheduled() {
        signIn()
        backend.setPlan("lite_m", deviceCount = 2)
        val activity = activePaidPayment("lite_m", 29_900L, deviceCount = 2)
        activity.findViewById<View>(R.id.btnDeviceMinus).performClick()
        assertEquals("Запланировать переход", activity.text(R.id.btnCardPayment))
        activity.findViewById<View>(R.id.btnCardPayment).performClick()
        waitUntil { activity.text(R.id.btnCardPayment) == "Вернуться к тарифам" }
        assertTrue(activity.text(R.id.paymentScenarioMessage).startsWith("Переход запланирован на "))
        assertFalse(activity.findViewById<View>(R.id.btnDevicePlus).isEnabled)
    }

    @Test
    fun changeRefusedByBillingShowsItsMessage() {
        signIn()
        val activity = activePaidPayment("prem_m", 49_900L)
        activity.findViewById<View>(R.id.btnCardPayment).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Нет активной платной подписки" }
        assertEquals("Подтвердить переход", activity.text(R.id.btnCardPayment))
    }

    @Test
    fun profileShowsTheAccountAndLogsOutAfterConfirming() {
        signIn("prem_m")
        val activity = launchMain()
        pressMenu(activity, R.id.menuProfile)
        waitUntil { activity.text(R.id.accountNameLine) == "Анна Смирнова" }
        assertEquals("Комфорт+", activity.text(R.id.currentPlanTitle))
        assertTrue(activity.text(R.id.currentPlanExpires).startsWith("Активна до "))

        activity.findViewById<View>(R.id.btnInlineLogout).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.onBackPressed()
        assertFalse(dialog.isShowing)
        assertTrue(backend.requests("/auth/logout").isEmpty())

        activity.findViewById<View>(R.id.btnInlineLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnConfirmLogout).performClick()
        waitUntil { backend.requests("/auth/logout").isNotEmpty() && activity.text(R.id.accountEntry) == "Войти" }
        assertFalse(backend.isAuthorized(deviceId))
    }

    @Test
    fun profileManageSubscriptionOpensSubscriptionsAndSignedOutSignsIn() {
        val activity = launchMain()
        pressMenu(activity, R.id.menuProfile)
        // Signed out, the same button reads "Войти" and starts sign-in for a result instead of
        // asking to log out.
        waitUntil { activity.text(R.id.btnInlineLogout) == "Войти" }
        activity.findViewById<View>(R.id.btnInlineLogout).performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        // Manage subscription must switch MainActivity to the subscriptions page, checked through
        // the fragment visiblePage reports.
        activity.findViewById<View>(R.id.btnManageSubscription).performClick()
        waitUntil { visiblePage(activity) is SubscriptionsFragment }
    }

    @Test
    fun devicesAreListedAndOneIsDetachedAfterConfirming() {
        signIn()
        // A second authorized device gives the profile exactly one row under other devices, since
        // the current device is not listed there.
        backend.authorizeDevice("tv-kitchen", "Кухня")
        val activity = launchMain()
        pressMenu(activity, R.id.menuProfile)
        val others = activity.findViewById<android.widget.LinearLayout>(R.id.otherDevicesContainer)
        waitUntil { others.childCount == 1 && others.getChildAt(0).findViewById<TextView>(R.id.deviceTitle).text == "Кухня" }

        others.getChildAt(0).findViewById<View>(R.id.btnDetachDevice).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Кухня", dialog.findViewById<TextView>(R.id.detachDeviceName).text.toString())
        dialog.findViewById<View>(R.id.btnConfirmDetach).performClick()
        // The shell rebuilds its pages after a detach, so the list is looked up again.
        val rebuilt = { activity.findViewById<android.widget.LinearLayout>(R.id.otherDevicesContainer) }
        // With no other device left, the list holds a single placeholder row, which has no detach
        // button.
        waitUntil { rebuilt().childCount == 1 && rebuilt().getChildAt(0).findViewById<TextView>(R.id.deviceTitle).text == "Других устройств нет" }
        assertEquals(listOf(deviceId), backend.authorizedDeviceIds())
        assertNull(rebuilt().getChildAt(0).findViewById<View>(R.id.btnDetachDevice))
    }
}
