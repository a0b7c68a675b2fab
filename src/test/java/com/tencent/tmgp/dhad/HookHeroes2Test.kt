/*
 * Tests HookHeroes2 against YSDKApi under Robolectric, one behaviour per test: one-time SDK
 * start-up, login and logout, wake-ups, payment codes, anti-addiction notices, the waiting dialog,
 * screen captures, permission requests, the back key and callback logging. Each test starts from
 * resetGameShell. Most then use initedGame, whose cleared log leaves toGame holding only what the
 * test itself caused. Login state is YSDKApi's single record, read through record, and notices are
 * pushed straight into the registered listeners, as YSDK would push them.
 */
package com.tencent.tmgp.dhad

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.view.KeyEvent
import com.dh.usdk.function.webview.manager.DhWebViewHelper
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.ysdk.api.YSDKApi
import com.tencent.ysdk.framework.common.ePlatform
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet
import com.tencent.ysdk.module.pay.PayRet
import com.tencent.ysdk.module.share.ShareApi
import com.tencent.ysdk.module.user.PersonInfo
import com.tencent.ysdk.module.user.UserLoginRet
import com.tencent.ysdk.module.user.UserRelationRet
import com.tencent.ysdk.module.user.WakeupRet
import org.cocos2dx.lib.Cocos2dxGLSurfaceView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Vector

/**
 * NATIVE graphics mode gives real pixel decoding and drawing, which the bitmap size checks rely
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HookHeroes2Test {
    private val pay = """{"zoneId":"1","saveValue":"60","isCanChange":false,"ysdkExtInfo":"x"}"""

    @Before fun reset() = resetGameShell()

    private fun initedGame() = launchGame().also { it.delayInitSdk(); ShadowLog.clear() }

    /**
     * With no record stored, the copy comes back with ret 1, flag 3100 and platform None, so ret 1
     * reads as signed out.
     */
    private fun record() = UserLoginRet().also { YSDKApi.getLoginRecord(it) }

    private fun shellLog() = ShadowLog.getLogsForTag(HookHeroes2.LOG_TAG).map { it.msg }

    /**
     * Calls the registered listener directly, without touching the record, to act out a login
     * result with the given flag.
     */
    private fun loginNotice(flag: Int) = YSDKApi.userListener.OnLoginNotify(UserLoginRet().also { it.flag = flag })

    @Test fun delayInitSdkRunsOncePerProcess() {
        val game = launchGame()
        game.delayInitSdk()
        val callback = YSDKApi.userListener
        // The second call must change nothing: the same listener stays and only one onInitGame is
        // sent.
        game.delayInitSdk()
        assertSame(game.applicationContext, CrashReport.getContext())
        // Cleared here so the final null check shows that the second activity did not set it
        // again.
        CrashReport.setContext(null)
        assertTrue(callback is YSDKCallback)
        assertSame(callback, YSDKApi.buglyListener)
        assertSame(callback, YSDKApi.antiAddictListener)
        assertNotNull(YSDKApi.screenCapturer)
        assertNotNull(ShareApi.getInstance().callBack)
        assertSame(game.intent, YSDKApi.intent)
        assertEquals(listOf("onInitGame: "), toGame())

        val second = launchGame()
        // A second launch in the same process ends up finishing, but still passes its intent on
        // and keeps the first listener.
        second.initSDK()
        assertTrue(second.isFinishing)
        assertSame(second.intent, YSDKApi.intent)
        assertSame(callback, YSDKApi.userListener)
        assertEquals(1, toGame().size)
        assertNull(CrashReport.getContext())
    }

    @Test fun manualLoginReportsTheRecordOnceAndEndsTheWait() {
        val game = initedGame()
        game.startWaiting()
        game.doLogin("qq")
        idle()
        val rec = record()
        assertEquals(ePlatform.QQ.`val`(), rec.platform)
        assertFalse(HookHeroes2.mAutoLoginWaitingDlg.isShowing)
        val sent = JSONObject(toGame().single().removePrefix("onLogin: "))
        assertEquals(0, sent.getInt("errcode"))
        assertEquals(rec.open_id, sent.getString("openid"))
        assertEquals(rec.accessToken, sent.getString("openkey"))
        assertEquals(rec.payToken, sent.getString("payToken"))
        assertEquals(listOf(rec.pf, rec.pf_key, rec.msg), listOf("pf", "pf_key", "msg").map(sent::getString))
        assertTrue(YSDKApi.antiAddictGameStarted)
        // A repeated notice of the same record sends no second onLogin.
        YSDKApi.userListener.OnLoginNotify(rec)
        assertEquals(1, toGame().size)
    }

    @Test fun loginRecordDecidesBetweenReuseAndFreshLogin() {
        val game = initedGame()
        game.doLogin("qq"); idle()
        val qq = record().open_id
        // The same platform with a valid record keeps the open id, whereas YSDKApi.login would
        // draw a new random one.
        game.doLogin("qq"); idle()
        assertEquals(qq, record().open_id)
        game.doLogin("wx"); idle()
        val wx = record()
        assertEquals(ePlatform.WX.`val`(), wx.platform)
        game.doLogin("wx"); idle()
        assertEquals(wx.open_id, record().open_id)
        // An unrecognised name such as other ends with a QQ record.
        game.doLogin("other"); idle()
        assertEquals(ePlatform.QQ.`val`(), record().platform)
        YSDKApi.login(ePlatform.Guest); idle()
        game.doLogin("wx"); idle()
        assertEquals(ePlatform.WX.`val`(), record().platform)
        // Six successful texts come from the six doLogin calls; the Guest sign-in's own notice
        // adds none, as the total of six at the end confirms.
        assertEquals(6, toGame().count { it.startsWith("onLogin: {\"errcode\":0,\"openkey\"") })
        YSDKApi.login(ePlatform.None); idle()
        // With a record whose platform is None, this call sends nothing to the game.
        game.doLogin("qq"); idle()
        assertEquals(6, toGame().size)
    }

    @Test fun loginFailureToastsDuringManualLoginAndLogsOut() {
        val game = initedGame()
        // Without idle, the login's own notice is still queued when the failure arrives mid-login.
        game.doLogin("qq")
        loginNotice(1004)
        assertEquals("手机未安装手Q，请安装后重试", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("onLogout: {\"errcode\":-1}"), toGame())
        assertEquals(1, record().ret)
        // After idle the wx login has finished, so the next failure comes outside a manual login:
        // it is only logged and nothing reaches the game, yet the record is still cleared.
        game.doLogin("wx"); idle()
        ShadowLog.clear()
        loginNotice(2004)
        assertTrue(shellLog().contains("Silent Tips: 微信登录失败，请重试"))
        assertEquals(listOf<String>(), toGame())
        assertEquals(1, record().ret)
    }

    @Test fun doLogoutAndLogout() {
        val game = initedGame()
        game.doLogin("qq"); idle(); ShadowLog.clear()
        // The record is cleared right after doLogout; together, this call and the two logout calls
        // send exactly a bare success onLogin followed by onLogout -1.
        game.doLogout()
        assertEquals(1, record().ret)
        game.logout("no")
        game.logout("true")
        assertEquals(listOf("onLogin: {\"errcode\":0}", "onLogout: {\"errcode\":-1}"), toGame())
    }

    @Test fun wakeupKeepsSwitchesOrLogsOut() {
        val game = initedGame()
        game.doLogin("wx"); idle()
        fun wakeup(flag: Int, platform: Int) = YSDKApi.userListener.OnWakeupNotify(WakeupRet().also { it.flag = flag; it.platform = platform })
        fun logouts() = shellLog().count { it.startsWith("letUserLogout") }
        fun choose(button: Int) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(button).performClick()
            idle()
        }
        // Flag 3302 takes the wake-up platform, here 1, without any logout.
        wakeup(3302, 1)
        assertEquals(1, HookHeroes2.platform)
        wakeup(3303, 2)
        // The positive choice moves to platform 2, while the record stays valid and nothing is
        // logged out.
        choose(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(2, 0, 0), listOf(HookHeroes2.platform, record().ret, logouts()))
        YSDKApi.logout()
        wakeup(3303, 1)
        // After YSDKApi.logout, the neutral choice leads to one letUserLogout.
        choose(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(1, logouts())
        // Flags 3301 and 0 each clear a fresh wx login and add one logout, bringing the count to
        // three, and the platform ends at the last wake-up's 7.
        for (flag in listOf(3301, 0)) {
            game.doLogin("wx"); idle()
            wakeup(flag, 7)
            assertEquals(1, record().ret)
        }
        assertEquals(listOf(7, 3), listOf(HookHeroes2.platform, logouts()))
    }

    @Test fun payHandsTheCurrencyImageAndReportsUnpaid() {
        val game = initedGame()
        game.pay(pay)
        val image = BitmapFactory.decodeByteArray(YSDKApi.rechargeResData, 0, YSDKApi.rechargeResData.size)
        assertEquals(48, image.width)
        // The bytes handed to recharge decode as an image 48 pixels wide, and with no nextPayRet
        // set, recharge answers ret 1 and flag 4001, which is reported as -5.
        assertEquals(-5, JSONObject(toGame().single().removePrefix("onPay: ")).getInt("errcode"))
        // A payload without ysdkExtInfo and text that is not JSON both give -100.
        game.pay("""{"zoneId":"1","saveValue":"60","isCanChange":false}""")
        game.pay("not json")
        assertEquals(listOf(-100, -100), toGame().drop(1).map { JSONObject(it.removePrefix("onPay: ")).getInt("errcode") })
    }

    @Test fun payCodesFollowPayStateOrFlag() {
        val game = initedGame()
        game.doLogin("qq"); idle()
        // Queues one PayRet for the next recharge and returns the errcode of the onPay text that
        // pay sends.
        fun code(ret: Int, payState: Int, flag: Int): Int {
            YSDKApi.nextPayRet = PayRet().also { it.ret = ret; it.payState = payState; it.flag = flag }
            game.pay(pay)
            return JSONObject(toGame().last().removePrefix("onPay: ")).getInt("errcode")
        }
        // With ret 0 the code follows payState: 0 gives 0, 1 gives -1, -1 gives -2, 2 gives -3 and
        // 5 gives 0; with ret 1 it follows flag: 4002 gives -6, 9 gives -7 and 4001 gives -5.
        assertEquals(listOf(0, -1, -2, -3, 0, -6, -7, -5),
            listOf(code(0, 0, 0), code(0, 1, 0), code(0, -1, 0), code(0, 2, 0), code(0, 5, 0),
                code(1, 0, 4002), code(1, 0, 9), code(1, 0, 4001)))
        assertEquals(0, record().ret)
        // Flag 3100 gives -4 and also ends the session, so the record turns to ret 1 and the
        // expired-login text is logged.
        assertEquals(-4, code(1, 0, 3100))
        assertEquals(1, record().ret)
        assertTrue(shellLog().any { it.startsWith("登陆态过期，请重新登陆：") })
    }

    @Test fun antiAddictionNoticeIsHandedOnOnce() {
        val game = initedGame()
        game.doLogin("qq"); idle(); ShadowLog.clear()
        fun notice(ret: Int, type: Int) = AntiAddictRet().also {
            it.ret = ret; it.type = type; it.title = "t"; it.content = "c"; it.url = "u"; it.modal = 1
        }
        // After a notice with ret 1, getAddictInfo sends an empty text.
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice(1, 1))
        game.getAddictInfo()
        val tip = notice(0, 1)
        YSDKApi.antiAddictListener.onTimeLimitNotify(tip)
        // The stored tip goes out once, as JSON with modal as "1" and ruleFamily xg_work_tip, and
        // is reported back through reportAntiAddictExecute; the next call sends an empty text
        // again and the record stays valid.
        game.getAddictInfo()
        assertSame(tip, YSDKApi.reportedAntiAddict)
        game.getAddictInfo()
        assertEquals(0, record().ret)
        // A login-limit notice of type 2 goes out with ruleFamily xg_work_noplay, and by then the
        // record is cleared.
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice(0, 2))
        game.getAddictInfo()
        assertEquals(1, record().ret)
        val sent = toGame().map { it.removePrefix("onAddictInfo: ") }
        assertEquals("", sent[0])
        assertEquals(listOf("t", "c", "u", "1", "xg_work_tip"),
            listOf("title", "content", "url", "modal", "ruleFamily").map(JSONObject(sent[1])::getString))
        assertEquals("", sent[2])
        assertEquals("xg_work_noplay", JSONObject(sent[3]).getString("ruleFamily"))
    }

    @Test fun waitingDialogShowsOneAtATime() {
        val game = launchGame()
        // Each startWaiting dismisses the dialog shown before and shows a new one, which it keeps
        // in the static mAutoLoginWaitingDlg.
        game.startWaiting()
        val first = HookHeroes2.mAutoLoginWaitingDlg
        game.startWaiting()
        val second = HookHeroes2.mAutoLoginWaitingDlg
        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        assertEquals("登录中...", shadowOf(second).title)
        game.stopWaiting()
        assertFalse(second.isShowing)
    }

    @Test fun getPlatformNeedsAValidRecord() {
        val game = initedGame()
        assertEquals(ePlatform.None, game.platform)
        game.doLogin("wx"); idle()
        assertEquals(ePlatform.WX, game.platform)
    }

    @Test fun screenCapturesReadTheGlFrame() {
        val game = initedGame()
        val view = Cocos2dxGLSurfaceView.getInstance()
        view.layout(0, 0, 1920, 1080)
        // The capturer used for sharing returns half the view's size: 1920 by 1080 gives 960 by
        // 540.
        val shared = YSDKApi.screenCapturer.caputureImage()
        assertEquals(listOf(960, 540), listOf(shared.width, shared.height))
        view.layout(0, 0, 64, 32)
        val file = File(Environment.getExternalStorageDirectory(), "screenshot2.png")
        // Deleted first, so the check reads a file that screenCap wrote in this run at the full
        // view width of 64.
        file.delete()
        game.screenCap()
        assertEquals(64, BitmapFactory.decodeFile(file.path).width)
        game.runOnGLThread { Thread.sleep(1600) }               // a busy GL thread is waited for
        // ScreenCallable still returns the full 64 by 32 frame once the GL thread frees up.
        val shot = ScreenCallable(game, view).call() as Bitmap
        assertEquals(listOf(64, 32), listOf(shot.width, shot.height))
    }

    @Test fun requestPermissionAsksOnlyForWhatIsMissing() {
        val game = launchGame()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE)
        // With both permissions held, no request is made; after READ_PHONE_STATE is denied, only
        // that one is asked for.
        game.requestPermission()
        assertNull(shadowOf(game).lastRequestedPermission)
        app.denyPermissions(Manifest.permission.READ_PHONE_STATE)
        game.requestPermission()
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE), shadowOf(game).lastRequestedPermission.requestedPermissions)
    }

    @Test fun backKeyClosesTheShownWebViewFirst() {
        val game = launchGame()
        val web = DhWebViewHelper(game)
        idle()
        web.create(); web.load("https://example.com/"); web.show(); idle()
        val consumed = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The shown web view takes the first back press and is closed, so webView is null once the
        // looper runs; with no web view left, the second press goes on to Activity.onKeyDown.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, consumed))
        idle()
        assertNull(web.webView)
        val passed = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, passed))
        // Activity.onKeyDown starts tracking BACK; a key the web view consumed never got there.
        assertEquals(listOf(0, KeyEvent.FLAG_START_TRACKING),
            listOf(consumed, passed).map { it.flags and KeyEvent.FLAG_START_TRACKING })
    }

    @Test fun callbackTextsReachSendResult() {
        val game = initedGame()
        val callback = YSDKApi.userListener as YSDKCallback
        val people = Vector(listOf("A", "B").map { name -> PersonInfo().also { it.nickName = name } })
        // One relation notice with two people and flag 0, then an empty one: the first log line
        // lists only the first person's nickname, and the second reports the missing persons.
        callback.OnRelationNotify(UserRelationRet().also { it.flag = 0; it.msg = "ok"; it.platform = 1; it.persons = people })
        callback.OnRelationNotify(UserRelationRet())
        callback.OnPayNotify(PayRet().also { it.payState = 0; it.realSaveNum = 60 })
        val log = shellLog()
        assertTrue(log[0].startsWith("flag:0\nmsg:ok\nplatform:1\nUserInfoResponse json: \nnick_name: A\n"))
        assertFalse(log[0].contains("nick_name: B"))
        assertTrue(log[1].endsWith("relationRet.persons is bad"))
        assertTrue(log[2].startsWith("用户支付成功，支付金额60;"))
        // The crash message has a fixed opening and no extra crash data is given.
        assertTrue(callback.OnCrashExtMessageNotify().startsWith("new Upload extra crashing message for bugly on "))
        assertNull(callback.OnCrashExtDataNotify())
        assertSame(game, YSDKCallback.mainActivity)
    }
}
