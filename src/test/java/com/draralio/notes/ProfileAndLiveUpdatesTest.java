/*
 * Tests the profile screen opened from the drawer header and live updates made by a second client
 * through the server. They also cover the locale broadcast that writes to the stored profile and
 * the drawer's sticky footer link. Each test signs in and starts MainNoteActivity, then acts
 * through UI clicks or plain OkHttp calls and polls the server's profile or the screen until they
 * agree. Some waits also require that the local sync has stopped uploading, so no sync is still
 * running when the test ends.
 */
package com.draralio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.api.API;
import com.draralio.api.AvatarManager;
import com.draralio.api.Const;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.notes.property.SmartyNoteManager;
import com.draralio.notes.property.SmartyProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.util.Locale;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class ProfileAndLiveUpdatesTest extends AppTestBase {

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** A test ends only after the app's sync, which opens the socket when done. */
    private static boolean uploading() {
        // True while SmartyLocalManager is still sending changes; waits require it to be false
        // before a test ends.
        return SmartyLocalManager.getInstance().isUploading();
    }

    private static View header(int id) {
        return SmartyDrawer.getInstance().getDrawer().getHeader().findViewById(id);
    }

    private static String headerText(int id) {
        return ((TextView) header(id)).getText().toString();
    }

    /** Clicks the drawer header's name, as a user opens the profile screen. */
    private static UserActivity openProfile() {
        header(R.id.material_drawer_account_header_name).performClick();
        Intent intent = app().getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the started activity from its own intent, just as the system would deliver it.
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    @Test
    public void profileScreenEditsChangesTheAvatarAndLogsOut() {
        String email = signedIn();
        startMain();
        UserActivity user = openProfile();
        user.findViewById(R.id.userAvatarImageView).performClick();
        // Clicking the avatar starts a content picker for a result.
        Intent pick = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        // An 8×8 PNG is served for a content URI, and the picker result points at it.
        shadowOf(user.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView picture = (ImageView) header(R.id.material_drawer_account_header_current);
        // The drawer header shows the new picture at once, before any upload.
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        SmartyProfile profile = SmartyProfile.getInstance();
        idleUntil(() -> !profile.isNewAvatarUpload() && server.profile(email).get("imageSrc") != null);
        // The avatar path on the server is built from the profile's id.
        assertEquals("/users/" + profile.getID() + "/avatar#1", server.profile(email).get("imageSrc"));
        assertNotNull(AvatarManager.getInstance().getBitmapFromURL(profile.getImageSrcUrl()));

        ((EditText) user.findViewById(R.id.userFullNameEditText)).setText("Ann Lee");
        ((EditText) user.findViewById(R.id.userPositionEditText)).setText("Chief");
        user.findViewById(R.id.userSaveButton).performClick();
        // Waits for both the stored position and the end of the sync; the header is checked only
        // after that.
        idleUntil(() -> "Chief".equals(server.profile(email).get("position")) && !uploading());
        assertEquals("Ann Lee", server.profile(email).get("fullName"));
        assertEquals("Ann Lee", headerText(R.id.material_drawer_account_header_name));
        assertEquals("Chief", headerText(R.id.jobTextView));

        openProfile().findViewById(R.id.userLogoutButton).performClick();
        idleUntil(() -> app().peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        // Logout clears the login flag and, through the final wait, the cookie store.
        assertFalse(Const.mSharedPreferences.getBoolean("isLogedIn", true));
        idleUntil(() -> API.getPersistentCookieStore().getCookiesList().isEmpty());
    }

    /** A request of a second device, with its own session. */
    private static void call(OkHttpClient device, String method, String path, String json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder().url(Const.apiUrl + path).method(method, body).build();
        try (Response response = device.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    @Test
    public void changesFromAnotherDeviceReachTheOpenScreen() throws IOException {
        String email = signedIn();
        MainNoteActivity main = startMain();
        // Waits until the screen has a live connection on the server, so the pushed changes reach
        // it.
        idleUntil(() -> server.connectionsOf(email) >= 1);
        OkHttpClient device = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager())).build();
        call(device, "POST", "login", "{\"email\":\"" + email + "\",\"password\":\"secret1\"}");
        SmartyNoteManager notes = SmartyNoteManager.getInstance();
        call(device, "POST", email + "/notes", "{\"_id\":\"n1\",\"title\":\"Milk\",\"description\":\"\",\"stage\":0,\"isArchive\":false}");
        // A note created by the other device appears in the open list, and a later PUT changes its
        // title in the manager.
        idleUntil(() -> main.lvMain.getAdapter().getCount() == 1 && notes.get(0).getTitle().equals("Milk"));
        call(device, "PUT", email + "/notes/n1", "{\"title\":\"Bread\"}");
        idleUntil(() -> notes.get(0).getTitle().equals("Bread"));
        call(device, "DELETE", email + "/notes/n1", "{}");
        idleUntil(() -> main.lvMain.getAdapter().getCount() == 0);
        call(device, "PUT", email + "/users/" + SmartyProfile.getInstance().getID(), "{\"fullName\":\"Bob\"}");
        idleUntil(() -> headerText(R.id.material_drawer_account_header_name).equals("Bob"));

        // A password reset requested elsewhere ends this session: the main screen finishes and the
        // login screen starts.
        call(device, "POST", "resetPassword", "{\"email\":\"" + email + "\"}");
        idleUntil(() -> main.isFinishing() && app().peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localeChangeIsStoredInTheProfileOnTheServer() {
        String email = signedIn();
        startMain();
        // Changing the default locale and broadcasting ACTION_LOCALE_CHANGED makes the app store
        // "de_DE" in the server profile.
        Locale.setDefault(Locale.GERMANY);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idleUntil(() -> "de_DE".equals(server.profile(email).get("locale")) && !uploading());
    }

    @Test
    public void stickyDrawerItemOpensTheStoreListing() {
        signedIn();
        startMain();
        ViewGroup footer = (ViewGroup) SmartyDrawer.getInstance().getDrawer().getStickyFooter();
        // The last child of the sticky footer opens a view intent with a market: URI.
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        Intent intent = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market", intent.getData().getScheme());
    }
}
