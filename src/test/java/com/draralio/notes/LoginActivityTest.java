package com.draralio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void startShowsTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.backgroundImageView.getDrawable());
        assertEquals(View.VISIBLE, login.loginEditText.getVisibility());
        assertEquals(View.VISIBLE, login.rememberTextView.getVisibility());
    }

    @Test
    public void signInOpensTheMainScreen() {
        String email = newEmail();
        com.draralio.api.API.signUpAsyns(email, "secret1").close();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.loginEditText.setText(email);
        login.passwordEditText.setText("secret1");
        login.loginButton.performClick();
        idleUntil(login::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainNoteActivity.class.getName(), next.getComponent().getClassName());
    }
}
