package com.draralio.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draralio.api.API;
import com.draralio.api.AvatarManager;
import com.draralio.api.Const;
import com.draralio.api.Filter;
import com.draralio.api.ParentActivity;
import com.draralio.api.WebSockets;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.api.smarty.databases.SmartyElementDB;
import com.draralio.notes.property.SmartyGroupManager;
import com.draralio.notes.property.SmartyGroupsDB;
import com.draralio.notes.property.SmartyNoteManager;
import com.draralio.notes.property.SmartyProfile;
import com.draralio.server.NotesServer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The app under Robolectric against the server stand-in; singletons are reset after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static NotesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test class in the JVM. Tests keep apart by using fresh accounts
        // from newEmail.
        if (server == null) {
            server = NotesServer.start();
        }
    }

    /** Waits until no app code runs off the main thread. Sleeping threads are the idle network pollers. */
    protected static void awaitBackgroundWork() {
        // A thread counts as busy when any frame belongs to com.draralio.api or
        // com.draralio.notes, unless its top frame is a sleep. The calling thread is excluded.
        idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && e.getValue().length > 0 && !e.getValue()[0].getMethodName().startsWith("sleep")
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().matches("com\\.draralio\\.(api|notes)\\..*"))));
    }

    @After
    public void resetSingletons() throws Exception {
        // Background work of this test (requests, syncs, socket events) would reach the next
        // test's singletons: let it end first.
        awaitBackgroundWork();
        WebSockets.close();
        // Each class's static "instance" is nulled, so the next test builds new databases,
        // managers and drawer.
        for (Class<?> c : new Class<?>[]{DBActionsHelper.class, SmartyElementDB.class, SmartyGroupsDB.class,
                SmartyLocalManager.class, SmartyProfile.class, SmartyNoteManager.class, SmartyGroupManager.class,
                SmartyDrawer.class, AvatarManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field open = ParentActivity.class.getDeclaredField("activities");
        open.setAccessible(true);
        ((List<?>) open.get(null)).clear();
        // Filter is static, so its defaults are restored. setTime(2) means no time limit.
        Filter.text = "";
        Filter.stages = new boolean[]{false, false, false};
        Filter.groupId = "";
        Filter.sortBy = Filter.SORT_BY.CREATED_ON;
        Filter.setTime(2);
        Filter.isArchived = false;
        Const.iFinishAll = null;
        SmartyLocalManager.opIdSet.clear();
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Gives up after 15 s. The main looper is run before each check, and the 20 ms sleep gives
        // worker threads time to progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets the active network (null: offline) and returns the one before. */
    protected static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return old;
    }

    protected static String newEmail() {
        // Eight characters of a random UUID keep each test's account apart on the shared server.
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** An account on the server, signed in as a saved sign-in (what LoginActivity stores on 200). */
    protected static String signedIn() {
        String email = newEmail();
        API.signUpSync(email, "secret1").close();
        API.login(email, "secret1").close();
        // Writes the same preference keys a successful login does, so screens opened afterwards
        // see a saved sign-in.
        SharedPreferences.Editor e = Const.mSharedPreferences.edit();
        e.putString("login", email);
        e.putBoolean("isLogedIn", true);
        e.apply();
        Const.myUsername = email;
        Const.myPassword = "secret1";
        return email;
    }

    /** The main screen, signed in, after its first sync. */
    protected static MainNoteActivity startMain() {
        MainNoteActivity main = Robolectric.buildActivity(MainNoteActivity.class).setup().get();
        // Waits until the first sync has ended and the progress wheel is hidden.
        idleUntil(() -> !SmartyLocalManager.getInstance().isUploading()
                && main.progressWheel.getVisibility() == android.view.View.GONE);
        return main;
    }
}
