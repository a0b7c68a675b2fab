/*
 * Takes Base64-encoded JSON sent by page JavaScript and either handles a "native_method" request
 * itself or forwards the decoded text to modules.iMessage. Handled requests act on modules, or
 * answer by adding a result to the incoming JSON under the method's name and passing it to
 * onMessage. onMessage Base64-encodes the reply and hands it to webViewMsg. Both entry points move
 * their work onto Dispatchers.Main before doing anything else. actionMethodName links two
 * setBackAction calls: one that supplies parameters stores it, and one without parameters reads it
 * back.
 */
package com.dh.usdk.function.webview.bridge

import android.webkit.JavascriptInterface

import com.dh.usdk.function.webview.interfaces.IWebViewJSMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.manager.DhWebViewData
import com.dh.usdk.function.webview.utils.Base64Util
import com.dh.usdk.function.webview.utils.DhWebViewUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class DhWebViewBridge(webViewMsg: IWebViewJSMessage?, modules: IWebViewModules) : IWebViewJSMessage {

    var webViewMsg: IWebViewJSMessage? = webViewMsg
    var modules: IWebViewModules = modules

    /**
     * Set by a setBackAction request that carries a parameter object, and echoed in the reply to a
     * later setBackAction request that carries none.
     */
    var actionMethodName: String? = ""

    @JavascriptInterface
    override fun send(data: String) {
        // Calls through a JavascriptInterface arrive off the main thread, so the decoding and all
        // module calls run on Dispatchers.Main.
        GlobalScope.launch(Dispatchers.Main) {
            val decodeStr: String? = Base64Util.decodeBase64(data)
            LogWebUtils.d("JavascriptInterface send: ${decodeStr}")
            var json: JSONObject? = null
            try {
                // Text that does not parse as a JSON object leaves json null, and the raw decoded
                // text is then forwarded unchanged.
                json = JSONObject(decodeStr)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            if (json != null) {
                val method: String = json.optString("native_method");
                // optString returns an empty string when the key is absent, so requests without
                // native_method go to iMessage.
                if (method.isNullOrEmpty().not() && method.length > 0) {
                    nativeMethod(method, json);
                } else {
                    modules.iMessage?.OnJsFuncCall(decodeStr)
                }
            } else {
                modules.iMessage?.OnJsFuncCall(decodeStr)
            }
        }
    }

    override fun onMessage(data: String) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("JavascriptInterface onMessage: ${data}")

            // If encoding yields null, no reply is delivered.
            val bStr: String? = Base64Util.encodeBase64(data)
            bStr?.let {
                webViewMsg?.onMessage(bStr)
            }
        }
    }

    /**
     * Dispatches on the method name and silently ignores unknown names. Replies reuse the request
     * object, so {"native_method":"getUrlInfo"} comes back as the same object with a "getUrlInfo"
     * field added.
     */
    private fun nativeMethod(method: String, json: JSONObject) {
        when (method) {
            "setBackAction" -> {
                try {
                    // When a parameter object is present, its type flag is applied and the
                    // top-level actionName is stored. When it is absent, the request is answered
                    // with type true and the stored name.
                    val backActionJson = json.optJSONObject(method)
                    if (backActionJson != null) {
                        val type = backActionJson.optBoolean("type", false);
                        modules.setBackAction(type)
                        actionMethodName = json.optString("actionName")
                    } else {
                        val result = JSONObject()
                        result.put("type", true);
                        result.put("actionName", actionMethodName)
                        json.put(method, result)
                        onMessage(json.toString());
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            "setImageMaxCount" -> {
                try {
                    // A missing parameter object ends handling quietly. A missing or non-numeric
                    // count throws, and the catch only logs it.
                    val jsonObject: JSONObject = json.optJSONObject(method) ?: return
                    val count = jsonObject.getString("count")
                    if (count == null) return
                    modules.updateAlbumMaxCount(Integer.parseInt(count))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            "callShare" -> {
                // When parameters are missing, an empty url is shared, and sharing starts only
                // while modules holds an activity.
                val callShareJson = json.optJSONObject(method)

                val url =
                    if (callShareJson != null) {
                        callShareJson.optString("url");
                    }
                    else{
                        "";
                    }

                modules.activity?.let {
                    DhWebViewUtil.localShareStart(activity = it, url = url);
                }
            }
            "getScreenRect" -> {
                val boundJson: JSONObject = JSONObject();
                // Reports the web view's four edges as separate numbers under getScreenRect.
                val webViewRect = modules.webViewRect
                boundJson.put("left", webViewRect.left);
                boundJson.put("right", webViewRect.right);
                boundJson.put("top", webViewRect.top);
                boundJson.put("bottom", webViewRect.bottom);

                val result: String = json.put(method, boundJson).toString()
                onMessage(result);
            }
            "hide" -> {
                modules.hide()
            }
            "getGameData" -> {
                // Until game data has been stored, the request is forwarded to iMessage instead of
                // being answered. After that, the role, url and game JSON are bundled under one
                // object.
                if (DhWebViewData.webGameData.length == 0) {
                    modules.iMessage?.OnJsFuncCall(json.toString())
                } else {
                    val data: JSONObject = JSONObject();
                    data.put("getRoleInfo", DhWebViewData.webUserJson);
                    data.put("getUrlInfo", DhWebViewData.webURLJson);
                    data.put("getGameInfo", DhWebViewData.webGameJson);
                    val result: String = json.put(method, data).toString()
                    onMessage(result);
                }
            }
            "onKeyBoardHeight" -> {
                // Replies with the current keyboard height from modules.
                val result: String = json.put(method, modules.boardHeight).toString();
                onMessage(result);
            }
            "setThemeColor" -> {
                try {
                    val jsonObject: JSONObject? = json.optJSONObject(method)
                    // Missing parameters end handling. A missing navigationBar key makes getString
                    // throw, and the catch only logs it.
                    val color: String = jsonObject?.getString("navigationBar") ?: return
                    modules.setThemeColor(color);
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            "destroy" -> {
                modules.destroy();
            }
            "getGameInfo" -> {
                // Each of these three queries returns one stored JSON value from DhWebViewData
                // without checking whether it has been set.
                val gameInfo: String = json.put(method, DhWebViewData.webGameJson).toString();
                onMessage(gameInfo);
            }
            "getUrlInfo" -> {
                val urlInfo: String = json.put(method, DhWebViewData.webURLJson).toString();
                onMessage(urlInfo);

            }
            "getRoleInfo" -> {
                val roleInfo: String = json.put(method, DhWebViewData.webUserJson).toString();
                onMessage(roleInfo);
            }
        }
    }

}
