/*
 * Keeps one socket.io connection open and turns its "dbCollectionAffected" events into local data
 * changes. The constructor builds a websocket-only socket, adds the saved cookie list as a Cookie
 * header on each transport's request headers, registers logging listeners and connects. An event
 * whose opId is already in SmartyLocalManager.opIdSet is dropped. Otherwise, an event for a
 * watched collection goes to add, delete or update on that collection's MainSmartyManager manager.
 * An event for an unwatched "users" collection goes to updateProfile, which refreshes the shared
 * smartyProfile and posts a UI update to the main thread.
 */
package com.draralio.api.kotlin

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.draralio.api.API
import com.draralio.api.AvatarManager
import com.draralio.api.smarty.ASmartyProfile
import com.draralio.api.smarty.MainSmartyManager
import com.draralio.api.smarty.SmartyLocalManager
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import java.net.URISyntaxException
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

class WebSockets private constructor(vararg collectionNames : String){

    companion object{
        private var instance : WebSockets? = null
        val TAG = "socket"

        fun startWatching(vararg collectionNames: String) : WebSockets{
            return getInstance(*collectionNames)
        }

        /**
         * Only the first call builds the instance. Later calls return it and ignore their
         * collectionNames, so the first caller fixes the watched set for the rest of the process.
         */
        fun getInstance(vararg collectionNames: String) : WebSockets{
            instance = if (instance == null) WebSockets(*collectionNames) else instance
            return instance!!
        }

        /**
         * Set from outside this class; updateProfile does nothing while it is null.
         */
        var smartyProfile: ASmartyProfile? = null
    }

    private var socket: Socket? = null
    /**
     * Read once in init; every transport's request headers get this same list.
     */
    val cookies : List<String>

    init{
        cookies = API.getPersistentCookieStore().cookiesList

        try {
            val options = IO.Options()
            options.path = "/socket.io/"
            options.transports = arrayOf("websocket")
            // forceNew together with multiplex false gives this socket its own Manager instead of
            // sharing one with other sockets to the same host.
            options.forceNew = true
            options.reconnection = true
            options.multiplex = false
            socket = IO.socket("https://beta.socket-host.example", options)

            socket!!.on("dbCollectionAffected") { args ->
                try {
                    // args[0] is the event payload; its "options" object carries opId,
                    // collectionName, action and the data for that action.
                    var myObject = JSONObject(args[0].toString())
                    Log.i("socket", myObject.toString())
                    myObject = myObject.getJSONObject("options")

                    // Skip operations that are already known locally
                    if(!myObject.isNull("opId")) {
                        val opId = myObject.getString("opId")
                        // An opId that is already in the set marks a change known locally, so the
                        // event ends here before any dispatch.
                        if (SmartyLocalManager.opIdSet.contains(opId)) {
                            return@on
                        }
                    }

                    Log.i("socket", myObject.toString())

                    val collectionName = myObject.getString("collectionName")
                    var isExistCollectionName = false
                    for(index in collectionNames.indices){
                        if(collectionName == collectionNames[index]){
                            isExistCollectionName = true
                            // An action other than the three below is ignored, and a missing key
                            // throws a JSONException that the catch below logs. Example:
                            // collectionName "notes" (watched), action "delete", objectId "7"
                            // leads to delete("7", "notes").
                            when(myObject.getString("action")){
                                "create" ->{
                                    add(myObject.getJSONObject("newObject"), collectionName)
                                }
                                "delete" ->{
                                    delete(myObject.getString("objectId"), collectionName)
                                }
                                "update" ->{
                                    update(myObject.getString("objectId"), myObject.getJSONObject("affectedFields"), collectionName)
                                }
                            }
                            // Stopping at the first match means a name listed twice in
                            // collectionNames still applies the change once.
                            break
                        }
                    }
                    if(!isExistCollectionName) {
                        // This branch runs only when "users" is not watched; a watched "users"
                        // collection takes the normal path, and the profile is not refreshed.
                        if (collectionName == "users") {
                            updateProfile(myObject.getJSONObject("affectedFields"))
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            val onConnectError = Emitter.Listener  {
                Log.i(TAG, "EVENT_CONNECT_ERROR, ")
            }
            val onConnectTimeout = Emitter.Listener  {
                Log.i(TAG, "EVENT_CONNECT_TIMEOUT, ")
            }
            val onConnecting = Emitter.Listener{
                Log.i(TAG, "EVENT_CONNECTING, ")
            }
            val onConnect =  Emitter.Listener {
                Log.i(TAG, "EVENT_CONNECT, ")
            }
            val onReconnect = Emitter.Listener {
                Log.i(TAG, "EVENT_RECONNECT, ")
            }
            val onReconnectAttempt = Emitter.Listener {
                Log.i(TAG, "EVENT_RECONNECT_ATTEMPT, ")
            }
            val onReconnectError = Emitter.Listener {
                Log.i(TAG, "EVENT_RECONNECT_ERROR, ")
            }
            val onReconnectFailed = Emitter.Listener {
                Log.i(TAG, "EVENT_RECONNECT_FAILED, ")
            }
            val onReconnecting = Emitter.Listener {
                Log.i(TAG, "EVENT_RECONNECTING, ")
            }
            val onDisconnect = Emitter.Listener  {
                Log.i(TAG, "EVENT_DISCONNECT, ")
            }

            socket!!.on(Socket.EVENT_CONNECT_ERROR,  onConnectError)
                .on(Socket.EVENT_CONNECT_TIMEOUT, onConnectTimeout)
                .on(Socket.EVENT_CONNECTING, onConnecting)
                .on(Socket.EVENT_CONNECT, onConnect)
                .on(Socket.EVENT_RECONNECT, onReconnect)
                .on(Socket.EVENT_RECONNECT_ATTEMPT, onReconnectAttempt)
                .on(Socket.EVENT_RECONNECT_ERROR, onReconnectError)
                .on(Socket.EVENT_RECONNECT_FAILED, onReconnectFailed)
                .on(Socket.EVENT_RECONNECTING, onReconnecting)
                .on(Socket.EVENT_DISCONNECT, onDisconnect)

            // The Manager emits EVENT_TRANSPORT for each transport it creates, so the cookie
            // listener is attached to every new transport, not just the first one.
            socket!!.io().on(Manager.EVENT_TRANSPORT, Emitter.Listener { args ->
                val transport = args[0] as Transport
                transport.on(Transport.EVENT_REQUEST_HEADERS,
                    Emitter.Listener { args ->
                        @Suppress("UNCHECKED_CAST")
                        val headers = args[0] as TreeMap<String, List<String>>
                        // put replaces any Cookie header already present with the list captured in
                        // init.
                        headers.put("Cookie", cookies)
                    })
            })

            socket!!.connect()

        } catch (e: URISyntaxException) {
            // If the URI is rejected, socket stays null, no listeners are registered and nothing
            // connects.
            e.printStackTrace()
        }
    }

    /**
     * updateJson runs first so that imageSrc holds the new value before the bitmap is fetched. The
     * fetch happens on the calling thread and only when the change contains imageSrc, so the
     * posted UI update sees the new bitmap.
     */
    fun updateProfile(jsonObject: JSONObject){
        if(smartyProfile != null){
            smartyProfile!!.updateJson(jsonObject)
            if (!jsonObject.isNull("imageSrc")) {
                val manager = AvatarManager.getInstance()
                smartyProfile!!.profileBitmap = manager.getBitmapFromURL(smartyProfile!!.imageSrc)
            }
            // Socket listeners run off the main thread, so the UI change is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                smartyProfile!!.updateUI(jsonObject)
            }
        }
    }

    /**
     * Synchronized on the instance, so add, delete and update calls run one at a time.
     */
    @Synchronized fun add(`object`: JSONObject, collectionName: String){
        val manager = MainSmartyManager.getManager(collectionName)

        val smartyObject = MainSmartyManager.create(collectionName, `object`)
        manager.addOrUpdate(smartyObject)
    }

    @Synchronized fun delete(id: String, collectionName: String){
        val manager = MainSmartyManager.getManager(collectionName)
        manager.delete(id)
    }

    @Synchronized fun update(objectId: String, jsonObject: JSONObject, collectionName: String){
        val manager = MainSmartyManager.getManager(collectionName)
        // An objectId that is not known locally is skipped.
        val smartyObject = manager.get(objectId) ?: return
        // Order matters here: the JSON is applied to the object, then saved to the database, and
        // only then shown in the UI.
        smartyObject.updateJson(jsonObject)
        manager.updateInDatabase(smartyObject)
        manager.updateInUI(smartyObject)
    }

    fun f(value: Any) {
        val isInt = value is Int
    }
}
