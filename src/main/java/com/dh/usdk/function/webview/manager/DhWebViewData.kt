/*
 * Holds user, game and URL data as JSON text in process-wide fields. The update methods store a
 * JSONObject's text, and each Json getter parses that text into a new object on every read, so
 * edits to a returned object are not saved back.
 */
package com.dh.usdk.function.webview.manager

import org.json.JSONObject

object DhWebViewData {
    var webUserData = ""
    var webGameData = ""
    var webURLData = ""

    /**
     * A null argument leaves the stored text unchanged; the same holds for the other two update
     * methods.
     */
    fun updateUserData(json: JSONObject?) {
        if (json != null) {
            webUserData = json.toString()
        }
    }

    fun updateWebGameData(json: JSONObject?) {
        if (json != null) {
            webGameData = json.toString()
        }
    }

    fun updateWebURLData(json: JSONObject?) {
        if (json != null) {
            webURLData = json.toString()
        }
    }

    val webUserJson: JSONObject
        get() = stringToJson(webUserData)
    val webGameJson: JSONObject
        get() = stringToJson(webGameData)
    val webURLJson: JSONObject
        get() = stringToJson(webURLData)

    /**
     * Empty text, or text that fails to parse, yields an empty JSONObject, so callers never
     * receive null.
     */
    private fun stringToJson(data: String): JSONObject {
        if (data.isEmpty()) {
            return JSONObject()
        } else {
            var json: JSONObject
            try {
                json = JSONObject(data)
            } catch (e: Exception) {
                e.printStackTrace()
                json = JSONObject()
            }
            return json
        }
    }
}
