/*
 * Shared helpers for the HookHeroes2 tests, plus one test of the game's start-up sequence.
 * resetGameShell clears the static state that HookHeroes2 and YSDKApi keep between tests, and
 * launchGame builds a resumed activity. idle runs posted main-looper work such as login notices,
 * and toGame reads back what was sent to the game as SDKHelper log lines. start checks the window
 * and the registrations made on launch, then makes the engine's calls in order and expects one
 * message per call.
 */
package com.tencent.tmgp.dhad

import android.os.Looper
import android.view.WindowManager
import com.droidhang.CustomerService
import com.droidhang.sdkhelper.SDKHelper
import com.droidhang.util.AdKeyManager
import com.droidhang.util.AndroidUtil
import com.tencent.ysdk.api.YSDKApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Clears what a process keeps between games: HookHeroes2's and the YSDK stand-in's statics. */
fun resetGameShell() {
    // These four fields are set through reflection with access forced; the two below are assigned
    // directly.
    for ((name, value) in listOf("mActivity" to null, "mAddictInfo" to null, "isManualLogin" to false, "initedBugly" to false)) {
        HookHeroes2::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    HookHeroes2.hasDelayInit = false
    HookHeroes2.mAutoLoginWaitingDlg = null
    // Clearing the login record and the queued pay answer means each test starts signed out, and
    // pay gets the default unpaid answer.
    YSDKApi.logout()
    YSDKApi.userListener = null
    YSDKApi.nextPayRet = null
    ShadowLog.clear()
}

fun launchGame(): HookHeroes2 = Robolectric.buildActivity(HookHeroes2::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** What reached the game through SDKHelper. */
fun toGame(): List<String> = ShadowLog.getLogsForTag(SDKHelper.TAG).map { it.msg }

/**
 * The game shell's start: HookHeroes2 launched, then the engine's calls, printing what reaches
 * SDKHelper. Run with `mvn -B test -Dtest=GameShellStart`.
 */
@RunWith(RobolectricTestRunner::class)
class GameShellStart {
    @Before fun reset() = resetGameShell()

    @Test fun start() {
        val game = launchGame()
        assertTrue(game.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            game.window.attributes.layoutInDisplayCutoutMode)
        listOf(SDKHelper.activity, AndroidUtil.activity, AdKeyManager.activity, CustomerService.activity)
            .forEach { assertSame(game, it) }
        assertSame(game.glSurfaceView, CustomerService.glView)

        game.delayInitSdk()
        game.doLogin("qq")
        // The login notice is posted to the main looper, so onLogin only arrives after idle;
        // without it the order check would miss it.
        idle()
        game.pay("""{"zoneId":"1","saveValue":"60","isCanChange":false,"ysdkExtInfo":"x"}""")
        game.getAddictInfo()

        toGame().forEach { println("SDKHelper $it") }
        // Only the part before the colon is compared, since the login text carries random ids.
        assertEquals(listOf("onInitGame", "onLogin", "onPay", "onAddictInfo"), toGame().map { it.substringBefore(':') })
    }
}
