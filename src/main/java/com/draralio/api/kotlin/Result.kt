/*
 * Reads an OkHttp response into a parsed JSON body and its HTTP status code.
 */
package com.draralio.api.kotlin

import android.util.Log
import okhttp3.Response
import org.json.JSONObject

class Result(response: Response) {
    var json: JSONObject
    var code: Int

    init {
        // Reads the body once as a string and parses it as a JSON object.
        json = JSONObject(response.body().string())
        code = response.code()
        response.body().close()
    }

    fun print(tag: String = "JSON") {
        Log.i(tag, code.toString())
        Log.i(tag, json.toString())
    }
}
