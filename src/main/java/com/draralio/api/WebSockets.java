/*
 * Keeps a single Socket.IO connection that mirrors server-side collection changes into the local
 * managers. The private constructor configures the socket, registers its event listeners, adds the
 * stored cookies to each transport's request headers and connects. getInstance creates the
 * connection once, and close tears it down. Each dbCollectionAffected event goes through socketOn,
 * which calls update, add or delete on the manager for the named collection, or passes users
 * changes to the profile callback. On each connect the client sends the collection names it was
 * built with.
 */
package com.draralio.api;

import android.util.Log;

import com.draralio.api.smarty.ASmartyProfile;
import com.draralio.api.smarty.MainSmartyManager;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.api.smarty.SmartyObject;
import com.draralio.api.smarty.SmartyObjectManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSockets {

    private static final String TAG = "socket";
    private static WebSockets instance;

    private Socket socket;
    private ASmartyProfile smartyProfile;

    /**
     * The cookie list is read once, when the object is built. Every transport reuses this list, so
     * cookies stored later are not sent until a new instance is built.
     */
    private final List<String> cookies;

    private WebSockets(final String...collectionNames) {
        cookies = API.getPersistentCookieStore().getCookiesList();
        try {
            IO.Options opts = new IO.Options();
            opts.path = "/socket.io/";
            // Only the websocket transport is used. The socket reconnects on its own and keeps a
            // connection of its own instead of sharing a multiplexed one.
            opts.transports = new String[] { "websocket" };
            opts.reconnection = true;
            opts.multiplex = false;


            socket = IO.socket(Const.socketUrl, opts);

            socket.on("dbCollectionAffected", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        // The payload is turned into text and parsed again. Malformed JSON is
                        // logged and the event is dropped.
                        JSONObject object = new JSONObject(args[0].toString());
                        Log.i(TAG, object.toString());

                        socketOn(collectionNames, object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("passwordChanged", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        JSONObject object = new JSONObject(args[0].toString());
                        Log.i(TAG, object.toString());
                        // When the server reports a password change, control passes to
                        // ParentActivity.finishAll.
                        ParentActivity.finishAll();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_CONNECT_ERROR");
                }
            }).on("connect_timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_CONNECT_TIMEOUT");
                }
            }).on("connecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_CONNECTING");
                }
            }).on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Arrays.toString sends the names as one string, such as "[tasks, groups]",
                    // and not as a JSON array. The string is sent again on each connect event.
                    final String s = Arrays.toString(collectionNames);
                    Log.i("currentCollections", s);
                    socket.emit("currentCollections", s);
                    Log.i(TAG, "EVENT_CONNECT");
                }
            }).on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_RECONNECT");
                }
            }).on("reconnect_attempt", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_RECONNECT_ATTEMPT");
                }
            }).on("reconnect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_RECONNECT_ERROR");
                }
            }).on("reconnect_failed", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_RECONNECT_FAILED");
                }
            }).on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_RECONNECTING");
                }
            }).on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.i(TAG, "EVENT_DISCONNECT");
                }
            });
            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];

                    transport.on("requestHeaders", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            // modify request headers

                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // put replaces any Cookie header the transport already set with the
                            // cookie list read at construction.
                            headers.put("Cookie", cookies);
                        }
                    });
                }
            });

            // connect is called last, so all the listeners above are registered before the first
            // event can arrive.
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Events whose opId is in SmartyLocalManager.opIdSet are dropped. For a collection in
     * collectionNames, the action field picks update, add or delete, and any other action is
     * ignored. A users event goes to the profile only when users is not in collectionNames. A
     * missing field raises JSONException, which is logged and ends the handling of that event.
     */
    private void socketOn(final String[] collectionNames, JSONObject object) {
        try {
            // isNull is true for a missing key as well as for a JSON null, so an event without an
            // opId goes on to be applied.
            if (!object.isNull("opId")) {
                String opId = object.getString("opId");
                if (SmartyLocalManager.opIdSet.contains(opId)) {
                    return;
                }
            }

            String collectionName = object.getString("collectionName");

            boolean isExistCollectionName = false;

            for (String cn : collectionNames) {
                if (collectionName.equals(cn)) {
                    isExistCollectionName = true;
                    if (object.getString("action").equals("update")) {
                        update(object.getString("objectId"), object.getJSONObject("affectedFields"), collectionName);
                    } else if (object.getString("action").equals("create")) {
                        add(object.getJSONObject("newObject"), collectionName);
                    } else if (object.getString("action").equals("delete")) {
                        delete(object.getString("objectId"), collectionName);
                    }
                    // The loop stops at the first matching name, so a name listed twice in
                    // collectionNames still applies the event only once.
                    break;
                }
            }

            if (!isExistCollectionName && collectionName.equals("users")) {
                updateProfile(object.getJSONObject("affectedFields"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateProfile(JSONObject jsonObject) {
        // Profile updates are dropped until setSmartyProfile has been called.
        if (smartyProfile != null) {
            smartyProfile.updateCallback(jsonObject);
        }
    }

    /**
     * Object methods share one lock so updates, adds and deletes from socket events apply one at a
     * time. An update for an object the manager does not hold is skipped.
     */
    private synchronized void update(String objectId, JSONObject jsonObject, String collectionName) {
        SmartyObjectManager manager = MainSmartyManager.getManager(collectionName);
        SmartyObject smartyObject = manager.get(objectId);
        if (smartyObject == null) return;
        // The object's JSON is updated first, so the database write and the UI refresh both use
        // the new values.
        smartyObject.updateJson(jsonObject);
        manager.updateInDatabase(smartyObject);
        manager.updateInUI(smartyObject);
    }

    private synchronized void add(JSONObject object, String collectionName) {
        SmartyObjectManager manager = MainSmartyManager.getManager(collectionName);
        manager.addOrUpdate(MainSmartyManager.create(collectionName, object));
    }

    private synchronized void delete(String id, String collectionName) {
        SmartyObjectManager manager = MainSmartyManager.getManager(collectionName);
        manager.delete(id);
    }

    public void setSmartyProfile(ASmartyProfile sp) {
        this.smartyProfile = sp;
    }

    /**
     * Lazy singleton with no locking. collectionNames only take effect on the first call; later
     * calls return the existing instance whatever names they pass, until close is called.
     */
    public static WebSockets getInstance(String...collectionNames) {
        if (instance == null) {
            instance = new WebSockets(collectionNames);
        }

        return instance;
    }

    /**
     * Closes the socket and clears the instance, so the next getInstance builds a new socket with
     * the current cookies and the names passed to that call.
     */
    public static void close() {
        if (instance != null) {

            if (instance.socket != null) {
                instance.socket.close();
            }

            instance = null;
        }
    }

}
