/*
 * Robolectric tests that use DhWebViewHelper as a game would and act for both sides it talks to:
 * they call the WebViewClient and WebChromeClient held by the WebView's shadow as the engine
 * would, and call the registered DhWebViewBridge with base64 JSON as a page would. Every
 * IWebViewMessage callback appends a line to events, so each test checks the exact order of what
 * the game hears. Answers to the page are read back by decoding the last JavaScript the WebView
 * evaluated. Tests call idle after steps whose effects they check, so work queued on the main
 * looper has run.
 */
package com.dh.usdk.function.webview

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.DisplayCutout
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.function.webview.baseview.FullscreenView
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.manager.DhWebViewData
import com.dh.usdk.function.webview.manager.DhWebViewHelper
import com.dh.usdk.function.webview.manager.DhWebViewManager
import com.dh.usdk.function.webview.utils.KeyboardPopWindow
import com.dh.usdk.function.webview.viewcontainer.DhWebActivity
import com.dh.usdk.support.ualbum.FakeMediaStore
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dhu.function.webview.R
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.util.Date

/** Drives the web view as a game does (through DhWebViewHelper); the test plays the WebView engine's and the page's part. */
@RunWith(RobolectricTestRunner::class)
class DhWebViewHelperTest {
    private lateinit var activity: Activity
    /**
     * Assertions compare whole lists, so one extra or missing callback fails a test.
     */
    private val events = mutableListOf<String>()
    /**
     * Each callback appends a short tag; error keeps only the code and progress the float, so 40
     * arrives as "progress 40.0".
     */
    private val observer = object : IWebViewMessage {
        override fun OnPageStart(url: String?) { events += "start $url" }
        override fun OnPageFinish(url: String?) { events += "finish $url" }
        override fun OnPageError(url: String, code: Int, message: String?) { events += "error $code" }
        override fun OnPageProgressChanged(url: String?, progress: Float) { events += "progress $progress" }
        override fun OnHide() { events += "hide" }
        override fun OnDestroy() { events += "destroy" }
        override fun OnMessageReceived(data: String?) { events += "message $data" }
        override fun OnJsFuncCall(data: String?) { events += "js $data" }
    }

    @Before
    fun setUp() {
        // A fresh, set-up activity per test, so each test starts with its own decor view and
        // started-intent queue.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The observer goes in before create so no early callback is missed; a caller may pass a
     * helper it has already configured, as w5 and w7 do.
     */
    private fun open(helper: DhWebViewHelper = DhWebViewHelper(activity), url: String = "https://game.test/"): DhWebViewHelper {
        helper.setMessageObserver(observer)
        helper.create()
        helper.load(url)
        helper.show()
        idle()
        return helper
    }

    /**
     * Throws when the helper has no view, as before create or after destroy.
     */
    private val DhWebViewHelper.web: WebView get() = webView!!.webView!!
    private val DhWebViewHelper.nav: View get() = webView!!.findViewById(R.id.navigationRl)

    /** What the page calls: DhWebViewBridge.send(base64 JSON). */
    private fun DhWebViewHelper.pageSends(json: String) {
        // The object the helper registered as the page's DhWebViewBridge interface.
        val bridge = shadowOf(web).getJavascriptInterface("DhWebViewBridge") as DhWebViewBridge
        // NO_WRAP keeps the base64 text on one line, matching how pageGot decodes.
        bridge.send(Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))
        idle()
    }

    /** The last DhWebViewBridge.onMessage('base64') the page received, decoded. */
    private fun DhWebViewHelper.pageGot(): String {
        val js = shadowOf(web).lastEvaluatedJavascript
        // Only the latest script is read, so each check must follow the send that caused it; two
        // calls in a row read the same answer.
        return String(Base64.decode(js.substringAfter("onMessage('").substringBefore("')"), Base64.NO_WRAP))
    }

    /**
     * Casts the bar's background to ColorDrawable, so a test fails if the bar uses another
     * drawable.
     */
    private fun navColor(helper: DhWebViewHelper) = (helper.nav.background as ColorDrawable).color

    @Test
    fun w1_unityPath_createLoadShow_putsOverlayOnDecorView() {
        // The no-argument helper gets its activity through UnityPlayer.currentActivity, so that is
        // set first.
        UnityPlayer.currentActivity = activity
        val helper = open(DhWebViewHelper())
        val root = helper.webView!!.rootView!!
        assertEquals(activity.window.decorView, root.parent)
        assertEquals(View.VISIBLE, root.visibility)
        assertEquals("https://game.test/", shadowOf(helper.web).lastLoadedUrl)
        // All four navigation buttons show by default.
        for (id in intArrayOf(R.id.backIv, R.id.aheadIv, R.id.refreshIv, R.id.outIv)) {
            assertEquals(View.VISIBLE, root.findViewById<View>(id).visibility)
        }
        assertEquals(View.VISIBLE, helper.webView!!.closeIv!!.visibility)
        helper.destroy(); idle()
        // Destroy detaches the overlay from the decor view, and since no engine events were fired
        // here, destroy is the only event.
        assertEquals(null, root.parent)
        assertEquals(listOf("destroy"), events)
    }

    @Test
    fun w2_engineEvents_reachObserver() {
        val helper = open()
        val client = shadowOf(helper.web).webViewClient
        client.onPageStarted(helper.web, "https://game.test/", null)
        // The int 40 reaches the observer as the float 40.0.
        shadowOf(helper.web).webChromeClient.onProgressChanged(helper.web, 40)
        client.onPageFinished(helper.web, "https://game.test/")
        assertTrue(client.shouldOverrideUrlLoading(helper.web, "uniwebview://" + Base64.encodeToString("hi".toByteArray(), Base64.NO_WRAP)))
        // Without native_method the decoded text goes to OnJsFuncCall as it is, even when it is
        // not JSON.
        helper.pageSends("{\"name\":\"custom\"}")
        helper.pageSends("not json")
        helper.hide(); idle()
        assertEquals(View.GONE, helper.webView!!.rootView!!.visibility)
        assertEquals(listOf("start https://game.test/", "progress 40.0", "finish https://game.test/", "message hi",
            "js {\"name\":\"custom\"}", "js not json", "hide"), events)
        // other links: http reloads in place, any other scheme goes to an outside app
        client.shouldOverrideUrlLoading(helper.web, "https://game.test/next")
        assertEquals("https://game.test/next", shadowOf(helper.web).lastLoadedUrl)
        client.shouldOverrideUrlLoading(helper.web, "weixin://pay?id=1")
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals(Uri.parse("weixin://pay?id=1"), outside.data)
    }

    @Test
    fun w3_w4_bridgeAnswersFromGameData() {
        // The game data lives in DhWebViewData and is set before open; each answer nests it under
        // the method's own name.
        DhWebViewData.updateUserData(JSONObject("{\"role\":\"knight\"}"))
        DhWebViewData.updateWebGameData(JSONObject("{\"zone\":7}"))
        DhWebViewData.updateWebURLData(JSONObject("{\"cdn\":\"x\"}"))
        val helper = open()
        helper.pageSends("{\"native_method\":\"getRoleInfo\"}")
        assertEquals("knight", JSONObject(helper.pageGot()).getJSONObject("getRoleInfo").getString("role"))
        helper.pageSends("{\"native_method\":\"getGameInfo\"}")
        assertEquals(7, JSONObject(helper.pageGot()).getJSONObject("getGameInfo").getInt("zone"))
        helper.pageSends("{\"native_method\":\"getUrlInfo\"}")
        assertEquals("x", JSONObject(helper.pageGot()).getJSONObject("getUrlInfo").getString("cdn"))
        helper.pageSends("{\"native_method\":\"getGameData\"}")
        // getGameData nests the role and game answers under their method names.
        val all = JSONObject(helper.pageGot()).getJSONObject("getGameData")
        assertEquals("knight", all.getJSONObject("getRoleInfo").getString("role"))
        assertEquals(7, all.getJSONObject("getGameInfo").getInt("zone"))
        // the game's own text to the page
        helper.callJsFunc("{\"reward\":1}"); idle()
        assertEquals("{\"reward\":1}", helper.pageGot())
    }

    @Test
    fun bridge_branches() {
        // With webGameData cleared, getGameData is not answered by the bridge and reaches the
        // observer as a plain js call instead.
        DhWebViewData.webGameData = ""
        val helper = open()
        helper.pageSends("{\"native_method\":\"getGameData\"}")
        assertEquals(listOf("js {\"native_method\":\"getGameData\"}"), events)
        helper.pageSends("{\"native_method\":\"getScreenRect\"}")
        // getScreenRect answers with exactly the four edge keys.
        assertEquals(setOf("left", "right", "top", "bottom"),
            JSONObject(helper.pageGot()).getJSONObject("getScreenRect").keys().asSequence().toSet())
        helper.pageSends("{\"native_method\":\"onKeyBoardHeight\"}")
        // Before any keyboard shows, the height is 0.
        assertEquals(0, JSONObject(helper.pageGot()).getInt("onKeyBoardHeight"))
        helper.pageSends("{\"native_method\":\"setThemeColor\",\"setThemeColor\":{\"navigationBar\":\"#123456\"}}")
        // Six-digit colours come back opaque: #123456 gives 0xFF123456.
        assertEquals(0xFF123456.toInt(), navColor(helper))
        helper.pageSends("{\"native_method\":\"setThemeColor\",\"setThemeColor\":{\"navigationBar\":\"blue-ish\"}}")
        // Text that Color.parseColor cannot read falls back to R.color.webView_navBar.
        assertEquals(activity.resources.getColor(R.color.webView_navBar), navColor(helper))
        helper.pageSends("{\"native_method\":\"setImageMaxCount\",\"setImageMaxCount\":{\"count\":\"3\"}}")
        // The count arrives as a string and is stored as the Int 3.
        assertEquals(3, (shadowOf(helper.web).webChromeClient as DhWebChromeClient).albumMaxCount)
        // setBackAction: the page takes the back key, then asks for its state
        helper.pageSends("{\"native_method\":\"setBackAction\",\"setBackAction\":{\"type\":true},\"actionName\":\"onBack\"}")
        helper.goBack(); idle()
        // Both reads decode the same last script, the setBackAction state that goBack sent to the
        // page.
        assertEquals("setBackAction", JSONObject(helper.pageGot()).getString("native_method"))
        val state = JSONObject(helper.pageGot()).getJSONObject("setBackAction")
        assertEquals("onBack", state.getString("actionName"))
        // The page took the back key, so the overlay stays.
        assertTrue(helper.webView!!.isShowing)
        helper.pageSends("{\"native_method\":\"hide\"}")
        helper.pageSends("{\"native_method\":\"destroy\"}")
        // drop(1) skips the earlier getGameData js event.
        assertEquals(listOf("hide", "destroy"), events.drop(1))
    }

    @Test
    fun client_errorPaths_giveOneErrorPerLoad() {
        val helper = open()
        val client = shadowOf(helper.web).webViewClient as DhWebViewClient
        val url = "https://game.test/"
        // A sub-frame failure is ignored, so the next finish is still reported.
        client.onReceivedError(helper.web, Page(url, false), Failure(-2))
        client.onPageFinished(helper.web, url)
        // A main-frame error is reported and the finish that follows it is not.
        client.onReceivedError(helper.web, Page(url, true), Failure(-6))
        client.onPageFinished(helper.web, url)
        client.onReceivedHttpError(helper.web, Page(url, true), android.webkit.WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        client.onPageFinished(helper.web, url)
        // cancel does nothing here, so the client may call it without effect.
        val handler = object : android.webkit.SslErrorHandler() { override fun cancel() {} }
        // A null SslError is reported with code 0.
        client.onReceivedSslError(helper.web, handler, null)
        client.onPageFinished(helper.web, url)
        // This second finish is reported: only the one right after an error is dropped.
        client.onPageFinished(helper.web, url)
        // an ordinary certificate error (untrusted) cancels the load: an error too
        client.onReceivedSslError(helper.web, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("game.test", "Own CA", null as Date?, null as Date?), url))
        client.onPageFinished(helper.web, url)
        // a uniwebview link without a message is swallowed
        assertTrue(client.shouldOverrideUrlLoading(helper.web, "uniwebview:nothing"))
        assertEquals(listOf("finish $url", "error -6", "error 404", "error 0", "finish $url", "error 0"), events)
    }

    @Test
    fun w5_attributes_reachWebViewAndNavBar() {
        val helper = DhWebViewHelper(activity)
        helper.setUserAgent("GameUA/1")
        helper.setDefaultFontSize(20f)
        helper.setZoomable(false)
        helper.isShowProgress(true)
        helper.setDebug(true)
        open(helper)
        val settings = helper.web.settings
        assertEquals("GameUA/1", settings.userAgentString)
        assertEquals(20, settings.defaultFontSize)
        assertFalse(settings.supportZoom())
        // With no theme colour set, the bar keeps R.color.webView_navBar.
        assertEquals(activity.resources.getColor(R.color.webView_navBar), navColor(helper))
        helper.setThemeColor("#00ff00")
        assertEquals(0xFF00FF00.toInt(), navColor(helper))
        // With progress shown, the helper's progress view is the layout's progressPb.
        assertEquals(helper.webView!!.findViewById<View>(R.id.progressPb), helper.webView!!.webProgressView)
        helper.showBackAndForwardBtn(false); idle()
        assertEquals(View.GONE, helper.nav.visibility)
        // After canGoBack(false), goBack leaves the overlay showing, while w8 shows an empty
        // history otherwise closing it.
        helper.canGoBack(false)
        helper.goBack(); idle()
        assertTrue(helper.webView!!.isShowing)
        // a WebView's own agent is the seed when the game sets none
        val seeded = open(DhWebViewHelper(activity))
        // Without setUserAgent, getUserAgent reports the WebView's own agent string.
        assertEquals(seeded.web.settings.userAgentString, seeded.getUserAgent())
        assertTrue(seeded.getUserAgent()!!.isNotEmpty())
    }

    @Test
    fun w6_placement() {
        val helper = open()
        helper.setSize(300, 200)
        // Floats are truncated to whole pixels: 12.9 gives a left margin of 12.
        helper.setPoint(12.9f, 40f)
        helper.setGravity(Gravity.BOTTOM)
        idle()
        val params = helper.webView!!.rootView!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(300, 200, 12, 40, Gravity.BOTTOM), listOf(params.width, params.height, params.leftMargin, params.topMargin, params.gravity))
        helper.setFullScreen(); idle()
        val full = helper.webView!!.rootView!!.layoutParams as FrameLayout.LayoutParams
        // -1 is MATCH_PARENT; full screen also clears the margins and shows the nav bar.
        assertEquals(listOf(-1, -1, 0, 0), listOf(full.width, full.height, full.leftMargin, full.topMargin))
        assertTrue(helper.webView!!.isFull)
        assertEquals(View.VISIBLE, helper.nav.visibility)
        // a cutout at the top: the overlay is padded and the unsafe strip filled
        val root = helper.webView!!.rootView!!
        cutout(Insets.of(0, 80, 0, 0), top = Rect(500, 0, 580, 80))
        helper.setFullScreen(); idle()
        // The top safe inset of 80 becomes top padding, and fillTop is sized to the same strip.
        assertEquals(80, root.paddingTop)
        assertEquals(80, helper.webView!!.fillTop!!.layoutParams.height)
        // insets still from landscape (cutout on the left) when the screen turns upright: turned back to the top
        cutout(Insets.of(80, 0, 0, 0), left = Rect(0, 500, 80, 580))
        helper.webView!!.setFullPaddings(0)
        assertEquals(listOf(0, 80), listOf(root.paddingLeft, root.paddingTop))
    }

    /** What the device reports: the window's insets with a display cutout. */
    private fun cutout(safe: Insets, left: Rect? = null, top: Rect? = null) {
        // ViewRootImpl is hidden API, so it is reached by reflection and its last WindowInsets
        // field replaced with insets carrying the cutout.
        val viewRoot = ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView, "getViewRootImpl")
        ReflectionHelpers.setField(viewRoot, "mLastWindowInsets",
            WindowInsets.Builder().setDisplayCutout(DisplayCutout(safe, left, top, null, null)).build())
    }

    @Test
    fun w7_otherOrientation_opensDhWebActivity() {
        // the game's own orientation asked right after create keeps the overlay
        val same = DhWebViewHelper(activity)
        same.create(); same.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        same.load("https://game.test/"); same.show(); idle()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(same.webView!!.isShowing)
        val helper = DhWebViewHelper(activity)
        helper.setMessageObserver(observer)
        helper.create(); idle()
        helper.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        helper.load("https://game.test/land")
        helper.show(); idle()
        // A landscape request makes show start DhWebActivity instead of showing the overlay.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DhWebActivity::class.java.name, intent.component!!.className)
        val web = Robolectric.buildActivity(DhWebActivity::class.java, intent).setup()
        idle()
        // The landscape request becomes SENSOR_LANDSCAPE in the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.get().requestedOrientation)
        val view = web.get().webView!!
        assertEquals("https://game.test/land", shadowOf(view).lastLoadedUrl)
        // the screen turns: the same activity stays and the game keeps hearing its pages
        val shown = web.get()
        val config = Configuration(shown.resources.configuration)
        // Width and height are swapped to imitate turning the device.
        web.configurationChange(Configuration(config).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = config.screenHeightDp; screenHeightDp = config.screenWidthDp
        })
        // assertSame shows the activity takes the change without being recreated.
        assertSame(shown, web.get())
        shadowOf(view).webViewClient.onPageStarted(view, "https://game.test/land", null)
        shadowOf(view).webViewClient.onPageFinished(view, "https://game.test/land")
        // The helper still drives the activity's view: its theme colour paints the activity's nav
        // bar.
        helper.setThemeColor("#0000ff")
        assertEquals(0xFF0000FF.toInt(), (web.get().findViewById<View>(R.id.navigationRl).background as ColorDrawable).color)
        assertEquals(listOf("start https://game.test/land", "finish https://game.test/land"), events)
        // Reads the application's private lifecycle callback list to count the KeyboardPopWindow
        // objects registered there.
        val callbacks = ReflectionHelpers.getField<List<Any>>(activity.application, "mActivityLifecycleCallbacks")
        val popups = callbacks.count { it is KeyboardPopWindow }
        web.destroy()
        // Destroying the activity reports destroy to the game's observer.
        assertEquals("destroy", events.last())
        assertEquals(popups - 1, callbacks.count { it is KeyboardPopWindow })   // the app no longer holds it
        // supportTurnWindow(true) keeps the overlay
        val overlay = DhWebViewHelper(activity)
        overlay.supportTurnWindow(true)
        overlay.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        open(overlay)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertTrue(overlay.webView!!.isShowing)
    }

    @Test
    fun w8_navigation_andBackKey() {
        val helper = open()
        val shadow = shadowOf(helper.web)
        shadow.setCanGoBack(true)
        helper.webView!!.updateNav()
        helper.goBack(); idle()
        // With history, goBack steps back in the WebView once.
        assertEquals(1, shadow.goBackInvocations)
        helper.refresh(); helper.goForward(); helper.stop(); idle()
        // refresh, goForward and stop leave one reload and a cache clear that includes disk files.
        assertEquals(1, shadow.reloadInvocations)
        assertTrue(shadow.didClearCacheIncludeDiskFiles())
        shadow.setCanGoBack(false)
        // With no history left, goBack destroys the overlay.
        helper.goBack(); idle()
        assertEquals(listOf("destroy"), events)
        // the game's BACK key closes the top showing overlay
        val top = open()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The manager consumes BACK (true) and destroys the top showing overlay, leaving its
        // webView null.
        assertTrue(DhWebViewManager.getInstance().onKeyDown(activity, KeyEvent.KEYCODE_BACK, back))
        idle()
        assertEquals(null, top.webView)
        assertEquals(listOf("destroy", "destroy"), events)
    }

    @Test
    fun w9_fileChooser_opensAlbumWithPageLimit_andReturnsChosenUris() {
        // Serves MediaStore queries from FakeMediaStore under the media authority.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // photos[0] has the later date_added, 2,000 against 1,000.
        val photos = listOf(2_000L, 1_000L).map { added ->
            activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("mime_type", "image/jpeg"); put("date_added", added); put("date_modified", added)
            })!!
        }
        // Storage permission is granted in advance, so the album loads instead of reporting init
        // failure.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val helper = open()
        // Limits the choice to one item.
        helper.pageSends("{\"native_method\":\"setImageMaxCount\",\"setImageMaxCount\":{\"count\":\"1\"}}")
        val answers = mutableListOf<List<Uri>?>()
        fun choose(): UAlbumDialog {
            shadowOf(helper.web).webChromeClient.onShowFileChooser(helper.web, { answers += it?.toList() }, null)
            // Polls up to 300 times, idling and sleeping 10 ms each, about 3 s in all, until a
            // UAlbumDialog is showing.
            repeat(300) { idle(); (ShadowDialog.getLatestDialog() as? UAlbumDialog)?.takeIf { it.isShowing }?.let { return it }; Thread.sleep(10) }
            throw AssertionError("album not shown")
        }
        var album = choose()
        val grid = album.findViewById<RecyclerView>(R.id.control_grid)
        // Throws if position i is not laid out.
        fun cell(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView
        cell(1).findViewById<View>(R.id.grid_img).performClick(); idle()
        // One checked item reaches maxCount 1, so the other cells show v_cover.
        assertEquals(View.VISIBLE, cell(2).findViewById<View>(R.id.v_cover).visibility)
        album.findViewById<CheckBox>(R.id.cb_yt).isChecked = true
        // tip_text confirms the choice and answers the first callback.
        album.findViewById<View>(R.id.tip_text).performClick(); idle()
        album = choose()
        // quit answers the second callback with null.
        album.findViewById<View>(R.id.quit).performClick(); idle()
        // photos[0], the later-added image, is the one picked in cell 1.
        assertEquals(listOf(listOf(photos[0]), null), answers)
    }

    @Test
    fun w10_download_goesToDownloadManager() {
        val helper = open()
        // Calls the WebView's download listener as the engine would.
        shadowOf(helper.web).downloadListener.onDownloadStart("https://game.test/files/patch.zip", "UA",
            "attachment; filename=\"patch.zip\"", "application/zip", 10L)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("https://game.test/files/patch.zip"), request.uri)
        // The file name comes from the Content-Disposition header.
        assertTrue(request.destination.toString().endsWith("/patch.zip"))
    }

    @Test
    fun w11_fullscreenVideo_addedAndRemoved() {
        val helper = open()
        val chrome = shadowOf(helper.web).webChromeClient
        val video = View(activity)
        var hidden = false
        // The callback records that the WebView was told to leave full screen.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val decor = activity.window.decorView as ViewGroup
        // The video is wrapped in a FullscreenView placed directly on the decor view.
        assertTrue(video.parent is FullscreenView && (video.parent as View).parent == decor)
        // stopBack stays true while the video is full screen.
        assertTrue(DhWebViewManager.getInstance().stopBack)
        chrome.onHideCustomView()
        assertEquals(null, video.parent)
        assertTrue(hidden)
        assertFalse((0 until decor.childCount).any { decor.getChildAt(it) is FullscreenView })
        // Hiding removes the wrapper, runs the callback and clears stopBack.
        assertFalse(DhWebViewManager.getInstance().stopBack)
    }

    @Test
    fun w12_callShare_opensShareSheet() {
        val helper = open()
        helper.pageSends("{\"native_method\":\"callShare\",\"callShare\":{\"url\":\"https://game.test/invite\"}}")
        // The share sheet is started for a result.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The wrapped ACTION_SEND carries the page's URL as its text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://game.test/invite", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun w13_keyboardHeight_sentToPage() {
        val helper = open()
        // Calls the keyboard popup's listener directly with a 900-pixel height, as a measurement
        // would.
        helper.webView!!.boardPop!!.windowStateListener!!.invoke(900)
        idle()
        assertEquals(900, JSONObject(helper.pageGot()).getInt("onKeyBoardHeight"))
    }

    /**
     * Minimal WebResourceRequest: only the URL and the main-frame flag vary between uses.
     */
    private class Page(private val url: String, private val main: Boolean) : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * WebResourceError that reports the given code.
     */
    private class Failure(private val code: Int) : android.webkit.WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = "failed $code"
    }
}
