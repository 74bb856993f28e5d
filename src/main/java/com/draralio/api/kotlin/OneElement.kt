/*
 * Top-level helpers send single-document delete, update and insert requests through API, wrap each
 * response in Result and log it. Each one returns false only when API returns null. A "not logged
 * in" message closes all activities through ParentActivity.finishAll, and otherwise update and
 * insert pass the response JSON to MainSmartyManager.update for the named collection.
 */
package com.draralio.api.kotlin

import android.util.Log
import com.draralio.api.API
import com.draralio.api.ParentActivity
import com.draralio.api.smarty.MainSmartyManager
import org.json.JSONObject

fun deleteOne(collectionName: String?, objectId: String?): Boolean {
    val response = API.deleteOne(collectionName, objectId) ?: return false

    val result = Result(response)
    // isNull is checked first because getString throws when the key is missing.
    if (!result.json.isNull("message") && result.json.getString("message") == "not logged in") {
        ParentActivity.finishAll()
    } else result.print("deleteOne")

    // true means a response arrived, not that the delete succeeded; no local store is touched
    // here.
    return true
}

fun updateOne(collectionName: String, json: JSONObject): Boolean {
    Log.i("updateOne BfrReq", json.toString())
    val response = API.updateOne(collectionName, json) ?: return false
    val result = Result(response)
    result.print("updateOne")
    // Unless the user is logged out, inner is result.json whatever message the server sent.
    val inner: JSONObject = if (!result.json.isNull("message")) {
        if (result.json.getString("message") == "not logged in") {
            ParentActivity.finishAll()
            return true
        } else
            result.json
    } else
        result.json
    MainSmartyManager.update(inner, collectionName)

    return true
}

fun addOne(collectionName: String, jsonObject: JSONObject): Boolean {

    val response = API.addOneSync(collectionName, jsonObject) ?: return false

    val result = Result(response)
    result.print("add one")
    if (!result.json.isNull("message")) {
        if (result.json.getString("message") == "not logged in") {
            ParentActivity.finishAll()
            return true
        }
    }
    MainSmartyManager.update(result.json, collectionName)

    return true
}
