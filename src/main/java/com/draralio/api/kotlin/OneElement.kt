package com.draralio.api.kotlin

import android.util.Log
import com.draralio.api.API
import com.draralio.api.ParentActivity
import com.draralio.api.smarty.MainSmartyManager
import org.json.JSONObject

/**
 * Returns false only when no response came back; a "not logged in" reply closes all activities and
 * still returns true.
 */
fun deleteOne(collectionName: String?, objectId: String?): Boolean {
    val code = API.deleteOne(collectionName, objectId) ?: return false

    val request = Result(code)
    if (!request.json.isNull("message") && request.json.getString("message") == "not logged in") {
        ParentActivity.finishAll()
    } else request.print("deleteOne")

    return true
}

fun updateOne(collectionName: String, json: JSONObject): Boolean {
    Log.i("updateOne BfrReq", json.toString())
    val code = API.updateOne(collectionName, json) ?: return false
    var request = Result(code)
    request.print("updateOne")
    // The whole response JSON is used either way; only "not logged in" skips the local update.
    val inner: JSONObject = if (!request.json.isNull("message")) {
        if (request.json.getString("message") == "not logged in") {
            ParentActivity.finishAll()
            return true
        } else
            request.json
    } else
        request.json
    MainSmartyManager.update(inner, collectionName)

    return true
}

fun addOne(collectionName: String, jsonObject: JSONObject): Boolean {

    // Uses the response body as the stored record, so the local copy matches what the server
    // returned.
    val code = API.addOneSync(collectionName, jsonObject) ?: return false

    val r = Result(code)
    r.print("add one")
    if (!r.json.isNull("message")) {
        if (r.json.getString("message") == "not logged in") {
            ParentActivity.finishAll()
            return true
        }
    }
    MainSmartyManager.update(r.json, collectionName)

    return true
}
