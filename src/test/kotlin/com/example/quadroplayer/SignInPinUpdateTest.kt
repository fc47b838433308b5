/*
 * Tests sign-in by QR code and by phone number on AuthActivity, the PIN check on PinActivity, and
 * the update dialog that MainActivity shows at launch. startAuth returns once the backend holds
 * exactly one QR session and its image is drawn. Tests then approve, expire or fill device slots
 * on the backend and watch polling and results. Update tests publish a release before launching.
 * They then drive the update dialog or the progress dialog and read the backend's recorded update
 * events by their event_type.
 */
package com.example.quadroplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SignInPinUpdateTest : StandInTest() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Robolectric runs the activity's background work on real threads, so the test polls until the
     * first QR session exists and its code is drawn.
     */
    private fun startAuth(): AuthActivity {
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        waitUntil { backend.qrSessionCount() == 1 && activity.findViewById<ImageView>(R.id.qrImage).drawable != null }
        return activity
    }

    /**
     * These two devices take the account's other slots, so this device's approval is refused as
     * over the limit.
     */
    private fun fillOtherDeviceSlots() {
        backend.authorizeDevice("tv-living-room")
        backend.authorizeDevice("tv-bedroom")
    }

    @Test
    fun qrSignInFinishesWhenTheCompanionAppApproves() {
        val activity = startAuth()
        assertTrue(activity.findViewById<ImageView>(R.id.qrImage).drawable is BitmapDrawable)
        assertTrue(activity.text(R.id.qrFallbackCodeText).matches(Regex("ИЛИ введите код доступа: \\d{6}")))
        // Two seconds on the clock start the timed status polling before the approval, which the
        // isFinishing check confirms has not finished the activity early.
        advance(2_000)
        waitUntil { backend.requests("/tv-auth/session/status").isNotEmpty() }
        assertFalse(activity.isFinishing)

        assertEquals("approved", backend.approveQrSession())
        // Approval is seen only by the next timed poll, so the clock has to move.
        waitAdvancing { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(backend.isAuthorized(deviceId))
    }

    @Test
    fun qrSignInOverTheDeviceLimitShowsTheLimitAndStartsAgain() {
        fillOtherDeviceSlots()
        val activity = startAuth()
        assertEquals("limit_reached", backend.approveQrSession())
        waitAdvancing { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The limit dialog reuses the exitSubtitle view for its message, which must not be blank.
        assertTrue(dialog.findViewById<TextView>(R.id.exitSubtitle).text.isNotBlank())
        // Counts the status polls, moves the clock four seconds and idles. The same count shows
        // that polling stopped while the limit dialog is open.
        val polls = backend.requests("/tv-auth/session/status").size
        advance(4_000)
        waitUntil { true }
        assertEquals("polling stops", polls, backend.requests("/tv-auth/session/status").size)
        dialog.dismiss()
        // Dismissing the dialog creates a fresh QR session rather than finishing the activity.
        waitUntil { backend.qrSessionCount() == 2 }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun expiredQrSessionIsReplaced() {
        val activity = startAuth()
        backend.expireQrSession()
        waitAdvancing { backend.qrSessionCount() == 2 }
    }

    @Test
    fun phoneSignInChecksTheNumberAndTheCode() {
        val activity = startAuth()
        val phone = activity.findViewById<EditText>(R.id.phoneInput)
        assertEquals("+7 ", phone.text.toString())
        // The field reformats what is typed. For "8900123", the leading 8 becomes "+7" and the
        // rest is grouped, giving "+7 900 123".
        phone.setText("8900123")
        assertEquals("+7 900 123", phone.text.toString())
        // A number that is too short is rejected locally, so no send-code request reaches the
        // backend.
        activity.findViewById<Button>(R.id.sendBtn).performClick()
        assertEquals("Введите корректный номер телефона", activity.text(R.id.statusText))
        assertTrue(backend.requests("/auth/send-code").isEmpty())

        // Extra digits are dropped. "89001234567999" keeps ten digits after the country code and
        // shows as "+7 900 123 45 67".
        phone.setText("89001234567999")
        assertEquals("+7 900 123 45 67", phone.text.toString())
        activity.findViewById<Button>(R.id.sendBtn).performClick()
        waitUntil { activity.text(R.id.statusText) == "Код отправлен по SMS" }
        // The backend keys sent codes by the digits only, with the country code 7 first.
        val code = backend.lastSmsCode("79001234567")!!

        val codeInput = activity.findViewById<EditText>(R.id.codeInput)
        // A two-digit code is rejected before any verify request is made.
        codeInput.setText("12")
        activity.findViewById<Button>(R.id.verifyBtn).performClick()
        assertEquals("Введите код из SMS", activity.text(R.id.statusText))
        assertTrue(backend.requests("/auth/verify").isEmpty())

        // Picks a code that is sure to differ from the real one, so the backend answers with its
        // wrong-code error.
        codeInput.setText(if (code == "0000") "1111" else "0000")
        activity.findViewById<Button>(R.id.verifyBtn).performClick()
        waitUntil { activity.text(R.id.statusText) == "Ошибка, неверно введен код" }

        codeInput.setText(code)
        activity.findViewById<Button>(R.id.verifyBtn).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun phoneSignInOverTheDeviceLimitShowsTheLimit() {
        fillOtherDeviceSlots()
        val activity = startAuth()
        // Typed without a prefix, the number still reaches the same backend key, 79001234567.
        activity.findViewById<EditText>(R.id.phoneInput).setText("9001234567")
        activity.findViewById<Button>(R.id.sendBtn).performClick()
        waitUntil { activity.text(R.id.statusText) == "Код отправлен по SMS" }
        activity.findViewById<EditText>(R.id.codeInput).setText(backend.lastSmsCode("79001234567"))
        activity.findViewById<Button>(R.id.verifyBtn).performClick()
        waitUntil { activity.text(R.id.statusText) == "Лимит устройств исчерпан" }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(backend.isAuthorized(deviceId))
    }

    @Test
    fun pinIsCheckedAndAWrongOneIsCleared() {
        val activity = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        val pin = activity.findViewById<EditText>(R.id.pinInput)
        pin.setText("12345")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.errorText).visibility)
        pin.setText("123456")
        waitUntil { activity.findViewById<View>(R.id.errorText).visibility == View.VISIBLE }
        assertEquals("Неверный код", activity.text(R.id.errorText))
        assertEquals("", pin.text.toString())
        assertFalse(activity.isFinishing)
    }

    /**
     * Selects the backend's recorded update events with the given event_type.
     */
    private fun updateEvents(type: String) = backend.updateEvents.filter { it.getString("event_type") == type }

    /**
     * Launches, waits for the update dialog and returns both. The dialog is a framework
     * AlertDialog, so ShadowAlertDialog finds it.
     */
    private fun launchWithUpdateDialog(): Pair<MainActivity, AlertDialog> {
        val activity = launchMain()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return activity to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun updateLaterMutesThatVersionForADay() {
        backend.publishRelease(2, "2.0", ByteArray(64) { it.toByte() })
        val (_, dialog) = launchWithUpdateDialog()
        assertEquals("Версия 2.0", dialog.findViewById<TextView>(R.id.updateDialogVersion).text.toString())
        waitUntil { updateEvents("shown").size == 1 }
        // Later closes the dialog and reports a declined event.
        dialog.findViewById<Button>(R.id.updateLaterButton).performClick()
        waitUntil { updateEvents("declined").size == 1 }
        assertFalse(dialog.isShowing)

        // Clears the latest-dialog record, so the null check below means that no dialog was shown
        // at this launch.
        ShadowAlertDialog.reset()
        launchMain()
        // The second launch's update check has arrived. The sleep and the idle give its answer
        // time to be applied before the check that no dialog appeared.
        waitUntil { backend.requests("/client/app/update-check").size == 2 }
        Thread.sleep(300)
        waitUntil { true }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A newer version code is not covered by the muting of version 2, so its dialog shows
        // again.
        backend.publishRelease(3, "3.0", ByteArray(8))
        launchMain()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    @Test
    fun updateNowDownloadsChecksAndHandsTheApkToTheInstaller() {
        val apk = ByteArray(5_000) { (it % 251).toByte() }
        backend.publishRelease(2, "2.0", apk)
        val (activity, dialog) = launchWithUpdateDialog()
        dialog.findViewById<Button>(R.id.updateNowButton).performClick()
        // peekNextStartedActivity leaves the intent queued until the installer intent appears, so
        // nextStartedActivity can take it below.
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The APK is passed as a content URI under the app's FileProvider authority with read
        // permission granted, not as a file path.
        assertEquals("com.example.quadroplayer.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The download is stored in the cache under a name that holds the version code, and its
        // bytes must equal the published ones.
        val file = File(activity.cacheDir, "app-updates/quadro-update-2.apk")
        assertTrue(file.readBytes().contentEquals(apk))
        waitUntil { updateEvents("downloaded").size == 1 && updateEvents("install_started").size == 1 }
    }

    @Test
    fun aWrongChecksumIsReportedAndItsDialogClosesOnOk() {
        // The advertised checksum does not match the file, so the download must be rejected after
        // it completes.
        backend.publishRelease(2, "2.0", ByteArray(100), advertisedSha256 = "0".repeat(64))
        val (activity, dialog) = launchWithUpdateDialog()
        dialog.findViewById<Button>(R.id.updateNowButton).performClick()
        // The progress dialog is now the latest AlertDialog. It stays open to show the checksum
        // error until OK is pressed.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil { progress.findViewById<TextView>(R.id.updateProgressStatus).text == "Контрольная сумма не совпала" }
        waitUntil { updateEvents("failed").any { it.getString("error_message") == "apk_checksum_mismatch" } }
        // The rejected file is deleted and no installer is started.
        assertFalse(File(activity.cacheDir, "app-updates/quadro-update-2.apk").exists())
        progress.findViewById<Button>(R.id.updateProgressOkButton).performClick()
        assertFalse(progress.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aRequiredUpdateHasNoLater() {
        backend.publishRelease(2, "2.0", ByteArray(10), required = true)
        val (_, dialog) = launchWithUpdateDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.updateLaterButton).visibility)
    }

    @Test
    fun installedIsReportedOnceTheVersionIsReached() {
        // A pending update for target version code 1 and release 77 is stored before launch. The
        // launch then reports it as installed with that release id.
        RuntimeEnvironment.getApplication().getSharedPreferences("quadro_app_updates", Context.MODE_PRIVATE).edit()
            .putLong("pending_target_version_code", 1L).putLong("pending_release_id", 77L).commit()
        launchMain()
        waitUntil { updateEvents("installed").size == 1 }
        assertEquals(77L, updateEvents("installed").single().getLong("release_id"))
        // The pending record is used up, so a second launch sends no second installed event.
        launchMain()
        // The second heartbeat marks the second launch as running. The sleep leaves time for any
        // late event before counting.
        waitUntil { backend.requests("/client/app/heartbeat").size == 2 }
        Thread.sleep(200)
        assertEquals(1, updateEvents("installed").size)
        // An update check is still made on launch.
        assertNotNull(backend.requests("/client/app/update-check").firstOrNull())
    }
}
