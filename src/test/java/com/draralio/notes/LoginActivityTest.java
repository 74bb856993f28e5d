/*
 * Drives LoginActivity under Robolectric against the test server: input checks, offline and
 * server-error paths, sign-in, registration, password reset, the password eye toggle and a saved
 * sign-in. Messages appear in problemTextView or as toasts, and network replies arrive off the
 * main thread, so most checks wait through idleUntil before comparing text.
 */
package com.draralio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.draralio.api.API;
import com.draralio.api.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private static LoginActivity open() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the email and password and presses the top button. */
    private static void submit(LoginActivity login, String email, String password) {
        login.loginEditText.setText(email);
        login.passwordEditText.setText(password);
        // The same button signs in or registers, depending on the mode chosen with registerButton.
        login.loginButton.performClick();
    }

    private static void waitForProblem(LoginActivity login, int res) {
        idleUntil(() -> login.problemTextView.getText().toString().equals(login.getString(res)));
    }

    private static void assertMainStarted(LoginActivity login) {
        // Success finishes the activity and starts MainNoteActivity; the shadow application
        // records the started intent.
        idleUntil(login::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainNoteActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity login = open();
        assertNotNull(login.backgroundImageView.getDrawable());
        assertEquals(View.VISIBLE, login.loginEditText.getVisibility());
        assertEquals(View.VISIBLE, login.rememberTextView.getVisibility());
    }

    @Test
    public void loginScreenReportsItsScreenViewToTheTracker() {
        open();
        // The screen view is recorded on the app's tracker under the keys &tid and &cd.
        assertEquals("UA-00000000-0", MyApp.getTracker().get("&tid"));
        assertEquals("Image~LoginActivity", MyApp.getTracker().get("&cd"));
    }

    @Test
    public void signInChecksItsInputAndOpensTheMainScreen() {
        String email = newEmail();
        API.signUpSync(email, "secret1").close();
        LoginActivity login = open();
        // An empty email fails at once, with no request: the message is the empty-field template
        // with %s replaced by the email label.
        submit(login, "", "secret1");
        assertEquals(login.getString(R.string.clientCardPersonalDataFIOEmpty).replace("%s",
                login.getString(R.string.profileEmail)), login.problemTextView.getText().toString());
        // A five-character password is rejected as too short.
        submit(login, email, "12345");
        waitForProblem(login, R.string.profileRegisterPasswordSmall);
        // network(null) puts the app offline; the previous network is restored before the next
        // attempt.
        NetworkInfo on = network(null);
        submit(login, email, "secret1");
        waitForProblem(login, R.string.internetNoConnection);
        network(on);
        submit(login, email, "wrong12");
        waitForProblem(login, R.string.blockGuardPasswordIncorrect);
        String url = Const.apiUrl;
        // Port 1 refuses connections, so a server error is shown; the finally block restores the
        // URL for later tests.
        Const.apiUrl = "http://127.0.0.1:1/api/v1/";
        try {
            submit(login, email, "secret1");
            waitForProblem(login, R.string.appStatusServerError);
        } finally {
            Const.apiUrl = url;
        }
        // With a default of true, this passes only if false was stored, so failed attempts leave
        // the user signed out.
        assertFalse(Const.mSharedPreferences.getBoolean("isLogedIn", true));
        submit(login, email, "secret1");
        assertMainStarted(login);
        assertTrue(Const.mSharedPreferences.getBoolean("isLogedIn", false));
        // A successful sign-in saves the flag but no password.
        assertFalse(Const.mSharedPreferences.contains("password"));
    }

    @Test
    public void registerChecksItsInputThenSignsIn() {
        String taken = newEmail();
        String email = newEmail();
        API.signUpSync(taken, "secret1").close();
        LoginActivity login = open();
        login.registerButton.performClick();
        // Register mode changes the button label.
        assertEquals(login.getString(R.string.profileRegisterAndAuthReg), login.loginButton.getText().toString());
        submit(login, "no-email", "secret1");
        waitForProblem(login, R.string.InvalidEmailHint);
        submit(login, email, "12345");
        waitForProblem(login, R.string.profileRegisterPasswordSmall);
        submit(login, taken, "secret1");
        // A taken email shows pass_info and switches the form back to sign-in mode, so register is
        // pressed again before the next submit.
        waitForProblem(login, R.string.pass_info);
        assertEquals(login.getString(R.string.login_sign_in), login.loginButton.getText().toString());
        login.registerButton.performClick();
        submit(login, email, "secret1");
        assertMainStarted(login);
        // The server holds the password given at registration.
        assertEquals("secret1", server.passwordOf(email));
        // The registration is logged under the tracking class's tag together with the email.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerTracking").stream().anyMatch(l -> l.msg.contains(email)));
    }

    private static void forgot(LoginActivity login, String email) {
        // Opens the reset dialog from rememberTextView, types the email into its field and presses
        // the positive button; running the main looper delivers the toast.
        login.rememberTextView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.newGroupNameTextView)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void forgotPasswordResetsItOnTheServer() {
        String email = newEmail();
        API.signUpSync(email, "secret1").close();
        LoginActivity login = open();
        // An invalid email is refused with a toast, before any request.
        forgot(login, "bad@");
        assertEquals(login.getString(R.string.InvalidEmailHint), ShadowToast.getTextOfLatestToast());
        NetworkInfo on = network(null);
        forgot(login, email);
        assertEquals(login.getString(R.string.internetNoConnection), ShadowToast.getTextOfLatestToast());
        network(on);
        forgot(login, email);
        assertEquals(login.getString(R.string.profileResetSuccess), ShadowToast.getTextOfLatestToast());
        // The reset finishes on the server after the toast, so the test waits for the stored
        // password to change.
        idleUntil(() -> !"secret1".equals(server.passwordOf(email)));
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        LoginActivity login = open();
        // Hidden means a text field with the password variation; each eye click switches between
        // that and plain text.
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, login.passwordEditText.getInputType());
        login.eyeImageView.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, login.passwordEditText.getInputType());
        login.eyeImageView.performClick();
        assertEquals(hidden, login.passwordEditText.getInputType());
    }

    @Test
    public void savedSignInGoesStraightToTheMainScreen() {
        String email = signedIn();
        // Clearing the username shows that it is read back from the saved preferences.
        Const.myUsername = null;
        // Only create() is run, and that is enough for a saved sign-in to start the main screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertMainStarted(login);
        assertEquals(email, Const.myUsername);
    }
}
