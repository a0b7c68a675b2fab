/*
 * Drives UPermission under Robolectric through each path a single CAMERA request can take: already
 * granted, a reason dialog first, the system prompt, and a settings dialog once the user has
 * refused for good. Each case goes through request, which configures a new UPermission and runs
 * the main looper. answer then feeds the prompt's result to that instance's fragment, while text
 * and click act on whichever dialog was shown last. Results land in got, where null means the
 * callback has not run yet.
 */
package com.dh.usdk.support.upermission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UPermissionTest {
    private val perm = Manifest.permission.CAMERA
    /**
     * The tests expect the third text on the cancel button and the fourth on the ensure button.
     */
    private val reason = PermissionReason("Camera", "To take photos", "Later", "Allow")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * request resets this to null before each call, so a test can tell a false result apart from
     * no result yet.
     */
    private var got: Boolean? = null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The settings-dialog texts are set on every call, though only the refused-for-good path shows
     * them; idle at the end lets posted dialog and fragment work run before the caller checks.
     */
    private fun request(reason: PermissionReason? = null) = UPermission().apply {
        permissionReason = reason
        title = "Settings"; msg = "Open settings"; ensureText = "Go"; cancelText = "No"
        got = null
        request(activity, perm) { got = it }
        idle()
    }

    /** Answers the system prompt the fragment asked for, as the system would. */
    private fun answer(up: UPermission, granted: Boolean) {
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.action)
        // Granting in the shadow application before the callback lets any later permission check
        // see the new state.
        if (granted) shadowOf(activity.application).grantPermissions(perm)
        // Reuses the prompt's own request code, so the fragment takes the result as the answer to
        // its own request.
        up.fragment!!.onRequestPermissionsResult(prompt.requestCode, arrayOf(perm),
                intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        idle()
    }

    private fun text(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun reasonDialogThenPromptGranted() {
        val up = request(reason)
        assertEquals(listOf("Camera", "To take photos", "Allow", "Later"),
                listOf(R.id.tv_title, R.id.tv_content, R.id.tv_ensure, R.id.tv_cancel).map(::text))
        // No prompt has started while the reason dialog waits for an answer.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        click(R.id.tv_ensure)
        answer(up, true)
        assertEquals(true, got)
        // Once the result is delivered, the fragment is no longer attached.
        assertFalse(up.fragment!!.isAdded)
    }

    @Test
    fun trueAtOnceWhenGrantedOrOldTarget() {
        shadowOf(activity.application).grantPermissions(perm)
        request(reason)
        assertEquals(true, got)
        shadowOf(activity.application).denyPermissions(perm)
        // Below 23 there are no runtime permissions, so a denied permission still yields true.
        activity.applicationInfo.targetSdkVersion = 22
        request(reason)
        assertEquals(true, got)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun reasonDeclinedOrBackGivesFalseWithoutPrompt() {
        request(reason)
        click(R.id.tv_cancel)
        assertEquals(false, got)
        request(reason)
        ShadowDialog.getLatestDialog().onBackPressed()
        assertEquals(false, got)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun deniedWithRationaleGivesFalseAndSavesNoFlag() {
        // With a rationale available the refusal is not final and no flag is kept; without it, as
        // in the next test, the flag is saved.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(perm, true)
        answer(request(), false)
        assertEquals(false, got)
        assertFalse(getBool(activity, UPermission.LOCAL_UPERMISSION_KEY, false))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun deniedForGoodThenSettingsDialogAndResultOnReturn() {
        answer(request(), false)
        assertEquals(false, got)
        assertTrue(getBool(activity, UPermission.LOCAL_UPERMISSION_KEY, false))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        // The saved flag now turns a second refusal into the settings dialog, and got stays null
        // until that dialog is answered.
        answer(request(), false)
        assertNull(got)
        assertEquals(listOf("Settings", "Open settings", "Go", "No"),
                listOf(R.id.tv_title, R.id.tv_content, R.id.tv_ensure, R.id.tv_cancel).map(::text))
        click(R.id.tv_cancel)
        assertEquals(false, got)

        val up = request()
        answer(up, false)
        click(R.id.tv_ensure)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:" + activity.packageName, settings.intent.dataString)
        assertNull(got)
        shadowOf(activity.application).grantPermissions(perm)
        // The permission was granted while in settings, so the result on return is true.
        up.fragment!!.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(true, got)
    }
}
