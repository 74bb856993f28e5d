/*
 * Keeps the local database and the server in step: uploadChanges sends the stored change history
 * with a fresh opId, then wipes the local database and rebuilds it from the server's reply. The
 * reply is applied in a fixed order: clock from the X-Date header, a check for a logged-out
 * session, the user profile, then each collection's deleted, created and updated records. start
 * runs a background poller that calls uploadChanges again once the network returns after an
 * outage. The singleton needs setCollectionNames, setSmartyProfile and setBadConnectionStringId
 * before the first upload, because uploadChanges reads all three.
 */
package com.draralio.api.smarty;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.util.Log;
import android.widget.Toast;

import com.draralio.api.API;
import com.draralio.api.ActivityUtil;
import com.draralio.api.AvatarManager;
import com.draralio.api.MyApplication;
import com.draralio.api.ParentActivity;
import com.draralio.api.ThreadsApi;
import com.draralio.api.WebSockets;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.kotlin.Result;

import java.util.HashSet;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartyLocalManager {
    /**
     * Each opId sent with an upload is added here; the set is static, so all instances share it.
     */
    public static final HashSet<String> opIdSet = new HashSet<>();
    /** Идет ли сейчас загрузка изменений */
    private boolean uploading = false;
    /** Была ли потеряна связь с сетью */
    private boolean wasOffline = false;
    /**
     * Server reply message that makes an upload close all activities through
     * ParentActivity.finishAll.
     */
    public static final String NOT_LOGGED_IN = "not logged in";
    @StringRes
    public int badConnectionStringId;
    private ASmartyProfile smartyProfile;
    private String[] collectionNames;
    private static SmartyLocalManager instance;

    /**
     * Returns true for any collection other than "groups", and also when the JSON has no "section"
     * (the JSONException is caught). For "groups" it is true only if section matches an entry,
     * e.g. section "work" with groups {"home","work"} gives true, and with {"home"} gives false.
     */
    public boolean groupCheck(JSONObject json, String collectionName, String[] groups) {
        try {
            if (collectionName.equals("groups")) {
                String section = json.getString("section");
                for (int i = 0; i < groups.length; i++) {
                    if (section.equals(groups[i]))
                        return true;
                }
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * The callback runs after uploadChanges() returns, whether the upload went ahead, failed or
     * was skipped by the re-entry guard.
     */
    public synchronized void uploadChanges(Runnable fail) {
        uploadChanges();
        fail.run();
    }

    /** Синхронизировать данные с сервером */
    public synchronized void uploadChanges() {
        // Re-entry guard: a second call while an upload is in progress returns at once. The flag
        // is cleared when the upload ends, with or without a response.
        if (!uploading) {
            uploading = true;
            ActivityUtil.setActivityFromShared();
            // If adding collections or opId throws, the error is logged and the history is still
            // uploaded without them.
            JSONObject toHistoryJSON = DBActionsHelper.getInstance().getJsonHistoryRepair();
            String opId = API.generateOpId();
            try {
                JSONArray collecArray = new JSONArray();
                for (int i = 0; i < collectionNames.length; i++) {
                    collecArray.put(collectionNames[i]);
                }
                toHistoryJSON.put("collections", collecArray);
                toHistoryJSON.put("opId", opId);
                opIdSet.add(opId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("local", "Начинаем загрузку изменений");
            Log.d("History json", toHistoryJSON.toString());
            // A null response means no reply arrived; the flag is reset so a later call can retry.
            uploadResponse = API.uploadHistory(toHistoryJSON);
            if (uploadResponse == null) {
                uploading = false;
                // Toasts must be shown on the main thread, so they are posted to the main Looper's
                // Handler rather than shown from the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyApplication.getContext(), badConnectionStringId, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // After the attempt the new-avatar flag is cleared whether or not the avatar
                // upload succeeded.
                if(smartyProfile.isNewAvatarUpload()) {
                    Log.i("SmartyLocalManager", "Пытаюсь загрузить аватар");
                   if (!API.uploadAvatarSync(smartyProfile.getID(),AvatarManager.getInstance().getAvatarDirectory())) {
                       new Handler(Looper.getMainLooper()).post(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(MyApplication.getContext(), badConnectionStringId, Toast.LENGTH_SHORT).show();
                           }
                       });
                       Log.i("SmartyLocalManager", "Не удалось загрузить аватар");
                   }

                    Log.i("SmartyLocalManager", "Загрузил аватар");
                    smartyProfile.setNewAvatarUpload(false);
                }
                long time = System.currentTimeMillis();
                Result result = new Result(uploadResponse);
                result.print("upload");
                Log.i("Parse upload json", "for " + ((System.currentTimeMillis() - time) / 1000f) + "  секунд");

                // Устанавливаем текущее время из заголовка X-Date
                String xDate = uploadResponse.headers().get("X-Date");
                // The header must be present and numeric, or Long.parseLong throws.
                ActivityUtil.setActivity(Long.parseLong(xDate));
                // Нужно удалить всю БД
                DBActionsHelper.getInstance().deleteAll();
                JSONObject jsonObject = result.getJson();
                try {
                    // A logged-out reply finishes all activities, but the rest of the reply is
                    // still applied.
                    if (!jsonObject.isNull("message")) {
                        if (jsonObject.getString("message").equals(NOT_LOGGED_IN)) {
                            ParentActivity.finishAll();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!jsonObject.isNull("users")) {
                    try {
                        String oldImageSrc = smartyProfile.getImageSrc();
                        smartyProfile.setProfile(jsonObject.getJSONObject("users"));
                        smartyProfile.saveProfile();
                        // The avatar is downloaded and saved again only when the reply has an
                        // imageSrc that differs from the one held before setProfile.
                        if (!smartyProfile.profile.isNull("imageSrc") && !oldImageSrc.equals(smartyProfile.getImageSrc())) {
                            smartyProfile.profileBitmap = AvatarManager.getInstance().getBitmapFromURL(smartyProfile.getImageSrcUrl());
                            AvatarManager.getInstance().saveToInternalStorage(smartyProfile.profileBitmap);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The UI refresh is posted to the main thread and reads "users" from the reply
                    // again inside the runnable.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                smartyProfile.updateUI(jsonObject.getJSONObject("users"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Применяем полученные изменения коллекций
                for (int i = 0; i < collectionNames.length; i++) {
                    try {
                        if (!jsonObject.isNull(collectionNames[i])) {
                            JSONObject collecJSON = jsonObject.getJSONObject(collectionNames[i]);
                            if (!collecJSON.isNull("deleted")) {
                                JSONArray deletedArray = collecJSON.getJSONArray("deleted");
                                for (int j = 0; j < deletedArray.length(); j++) {
                                    MainSmartyManager.delete(deletedArray.getString(j), collectionNames[i]);
                                    Log.i("smartyLocal", "delete " + collectionNames[i] + " with id = " + deletedArray.getString(j));
                                }
                            }
                            if (!collecJSON.isNull("created")) {
                                JSONArray createdArray = collecJSON.getJSONArray("created");
                                for (int j = 0; j < createdArray.length(); j++) {
                                }
                                MainSmartyManager.addArray(createdArray, collectionNames[i]);
                            }
                            if (!collecJSON.isNull("updated")) {
                                JSONArray updatedArray = collecJSON.getJSONArray("updated");
                                for (int j = 0; j < updatedArray.length(); j++) {
                                    MainSmartyManager.update(updatedArray.getJSONObject(j), collectionNames[i]);
                                    Log.i("smartyLocal", "update " + collectionNames[i] + " with json = " + updatedArray.getJSONObject(j).toString());
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The poller runs on another thread; if it later calls uploadChanges, that call
                // waits for this synchronized method to return.
                start();
                uploading = false;
                // Запускаем WebSockets
                WebSockets.getInstance(collectionNames).setSmartyProfile(smartyProfile);
                System.out.println();
            }
        }
    }

    private static Response uploadResponse;

    /**
     * Checks the network once a second on a ThreadsApi thread. Going offline sets wasOffline. The
     * first online check after that clears the flag, runs uploadChanges and ends the loop. While
     * the network stays up, polling goes on.
     */
    public void start() {
        ThreadsApi.run(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Ждем восстановления связи, затем синхронизируемся
                    if (API.isOnline()) {
                        if (!wasOffline) {
                        } else {
                            wasOffline = false;
                            uploadChanges();
                            return;
                        }
                    } else {
                        wasOffline = true;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static SmartyLocalManager getInstance() {
        if (instance == null) {
            instance = new SmartyLocalManager();
        }
        return instance;
    }

    public void setSmartyProfile(ASmartyProfile smartyProfile) {
        this.smartyProfile = smartyProfile;
    }

    public void setBadConnectionStringId(@StringRes int badConnectionStringId) {
        this.badConnectionStringId = badConnectionStringId;
    }

    /**
     * Must be called before uploadChanges, which loops over this array and sends it as
     * "collections".
     */
    public void setCollectionNames(String... collectionNames) {
        this.collectionNames = collectionNames;
    }
}
