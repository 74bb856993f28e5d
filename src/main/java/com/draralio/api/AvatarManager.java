/*
 * Fetches, caches and removes the user's avatar image. getBitmapFromURL downloads it through the
 * shared API client, so the request carries the stored cookies. saveToInternalStorage writes it as
 * avatar.png in the files directory, where loadImageFromStorage and deleteAvatar find it. The
 * single instance is made on the first getInstance call.
 */
package com.draralio.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The profile picture: downloaded with the session cookie and kept as one file in the app's
 * private storage.
 */
public class AvatarManager {

    private static final String TAG = "AvatarManager";
    private static final String AVATAR_FILE_NAME = "avatar.png";

    private static AvatarManager instance;

    public static AvatarManager getInstance() {
        if (instance == null) {
            instance = new AvatarManager();
        }

        return instance;
    }

    private File getAvatarFile() {
        return new File(MyApplication.getContext().getFilesDir(), AVATAR_FILE_NAME);
    }

    /**
     * Blocks on the network, so it must run off the main thread. Null when the download or the
     * decoding fails.
     */
    public Bitmap getBitmapFromURL(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = API.getClient().newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    Log.i(TAG, "no avatar: " + response.code());
                    return null;
                }
                // decodeStream gives null when the bytes are not an image.
                return BitmapFactory.decodeStream(response.body().byteStream());
            } finally {
                // Closes the response on both the error path and the success path.
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveToInternalStorage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getAvatarFile())) {
            // PNG is lossless, so the quality of 100 is ignored; an existing file is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap loadImageFromStorage() {
        File file = getAvatarFile();
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void deleteAvatar() {
        // Nothing happens when no file exists.
        getAvatarFile().delete();
    }

    public String getAvatarDirectory() {
        return getAvatarFile().getAbsolutePath();
    }
}
