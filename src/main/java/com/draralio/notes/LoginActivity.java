/*
 * Runs the sign-in and sign-up screen. onCreate first checks the stored login flag: if it is set,
 * it restores the saved credentials and goes straight to MainNoteActivity; otherwise it binds the
 * views and shows the form. One pair of buttons serves both modes, switched by registerFlag. The
 * top button validates the input and starts either MyLoginAsyncTask or RegisterTask, and a
 * successful registration chains into the same login path. Success stores the session in Const and
 * in shared preferences, while failures clear the saved credentials, the avatar and the local
 * databases.
 */
package com.draralio.notes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.analytics.HitBuilders;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.draralio.api.API;
import com.draralio.api.AvatarManager;
import com.draralio.api.Callback;
import com.draralio.api.Const;
import com.draralio.api.MyAsyncTask;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.kotlin.Result;
import com.draralio.api.smarty.databases.SmartyElementDB;
import com.draralio.notes.property.SmartyGroupsDB;
import com.draralio.notes.util.AppsFlyerTracking;

import java.io.IOException;

import okhttp3.Response;

public class LoginActivity extends AppCompatActivity {

    //region Fields
    @Bind(R.id.infoTextView)
    protected TextView problemTextView;

    @Bind(R.id.progress_wheel)
    protected ProgressWheel progressWheel;

    @Bind(R.id.loginEditText)
    protected EditText loginEditText;

    @Bind(R.id.passwordEditText)
    protected EditText passwordEditText;

    @Bind(R.id.loginButton)
    protected Button loginButton;

    @Bind(R.id.registerButton)
    protected Button registerButton;

    @Bind(R.id.eyeImageView)
    protected ImageView eyeImageView;

    @Bind(R.id.rememberTextView)
    protected TextView rememberTextView;

    @Bind(R.id.agreementTextView)
    protected TextView agreementTextView;

    @Bind(R.id.backgroundImageView)
    protected ImageView backgroundImageView;

    /**
     * Loaded in onCreate and replayed on problemTextView whenever a message is shown; it stays
     * null on the path where the user is already logged in.
     */
    private Animation problemAnimation;
    //endregion

    private boolean registerFlag, passwordFlag;

    //region Methods
    private void onRegister() {
        // Checks run in order and stop at the first failure: empty email, an address that fails
        // validate, a password under six characters, then no network. Only when all of them pass
        // is the message cleared and RegisterTask started, with email and password as its two
        // parameters.
        String email = String.valueOf(loginEditText.getText());
        String password = String.valueOf(passwordEditText.getText());
        if (email.equals("")) {
            String errorString = getResources().getString(R.string.clientCardPersonalDataFIOEmpty);
            String label = getResources().getString(R.string.profileEmail);
            // String.replace swaps every literal %s for the email label; a resource text with no
            // %s is shown unchanged.
            errorString = errorString.replace("%s", label);
            problemTextView.setText(errorString);
            problemTextView.startAnimation(problemAnimation);
        } else if (!validate(email)) {
            problemTextView.setText(R.string.InvalidEmailHint);
            problemTextView.startAnimation(problemAnimation);
        } else if (password.length() < 6) {
            problemTextView.setText(R.string.profileRegisterPasswordSmall);
            problemTextView.startAnimation(problemAnimation);
        } else if (!API.isOnline()) {
            problemTextView.setText(R.string.internetNoConnection);
            problemTextView.startAnimation(problemAnimation);
        } else {
            problemTextView.setText("");
            progressWheel.setVisibility(View.VISIBLE);
            new RegisterTask().execute(email, password);
        }
    }

    /**
     * Same checks as onRegister but without the email-format test, so any non-empty login reaches
     * the server; MyLoginAsyncTask hides the progress wheel again when it finishes.
     */
    private void login(String login, String password) {
        if (login.equals("")) {
            String errorString = getResources().getString(R.string.clientCardPersonalDataFIOEmpty);
            String label = getResources().getString(R.string.profileEmail);
            errorString = errorString.replace("%s", label);
            problemTextView.setText(errorString);
            problemTextView.startAnimation(problemAnimation);
        } else if (password.length() < 6) {
            problemTextView.setText(R.string.profileRegisterPasswordSmall);
            problemTextView.startAnimation(problemAnimation);
        } else if (!API.isOnline()) {
            problemTextView.setText(R.string.internetNoConnection);
            problemTextView.startAnimation(problemAnimation);
        } else {
            progressWheel.setVisibility(View.VISIBLE);

            MyLoginAsyncTask loginAsyncTask = new MyLoginAsyncTask(login, password);
            loginAsyncTask.execute();
        }
    }

    /**
     * Resets both last-activity timestamps to 0 and empties the local group and element databases
     * before authenticating, so they are emptied even if login then stops at a validation check.
     */
    private void onLogin() {
        SharedPreferences.Editor e = Const.mSharedPreferences.edit();
        e.putLong("last_activity_2", 0);
        e.putLong("last_activity", 0);
        e.apply();

        SmartyGroupsDB.getInstance().deleteAll();
        SmartyElementDB.getInstance().deleteAll();

        login(loginEditText.getText().toString(), passwordEditText.getText().toString());
    }

    private void setRememberText() {
        SpannableString content = new SpannableString(getResources().getString(R.string.profileForgotMyPassword));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        rememberTextView.setText(content);
    }

    /**
     * registerFlag false means login mode and true means registration mode; onCreate sets it to
     * false and only onBottomButtonClick flips it.
     */
    public void onTopButtonClick(View v) {
        if (registerFlag)
            onRegister();
        else
            onLogin();
    }

    /**
     * Swaps both button labels and the visibility of the forgot-password link to suit the other
     * mode. It then flips registerFlag before setAgreementText reads it, so entering registration
     * shows the terms link and returning to login clears the agreement line. RegisterTask also
     * calls this with a null view.
     */
    public void onBottomButtonClick(View v) {
        if (registerFlag) {
            loginButton.setText(R.string.login_sign_in);
            registerButton.setText(R.string.profileRegisterAndAuthReg);
            agreementTextView.setText(R.string.registrationConditions);
            rememberTextView.setVisibility(View.VISIBLE);
        } else {
            loginButton.setText(R.string.profileRegisterAndAuthReg);
            registerButton.setText(R.string.connectAuthorization);
            rememberTextView.setVisibility(View.GONE);
        }
        registerFlag = !registerFlag;
        setAgreementText();
    }

    /**
     * passwordFlag true means the password is currently shown as plain text. A click masks it and
     * shows ic_eye_off, or unmasks it and shows ic_eye, then flips the flag. From Lollipop the
     * drawable is loaded through the activity; older versions go through ContextCompat.
     */
    public void onEyeImageViewClick(View v) {
        Drawable drawable;
        if (passwordFlag) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getDrawable(R.drawable.ic_eye_off);
            } else {
                drawable = ContextCompat.getDrawable(MyApp.getContext(), R.drawable.ic_eye_off);
            }
            eyeImageView.setImageDrawable(drawable);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getDrawable(R.drawable.ic_eye);
            } else {
                drawable = ContextCompat.getDrawable(MyApp.getContext(), R.drawable.ic_eye);
            }
            eyeImageView.setImageDrawable(drawable);
        }
        passwordFlag = !passwordFlag;
    }

    public void onRememberTextViewClick(View v) {
        rememberPasswordAlertDialog();
    }
    //endregion

    //region LifeCycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The login check runs before ButterKnife.bind, so on the already-logged-in path no view
        // fields are bound, and finish() ends the activity before the form is shown.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_login_layout);
        AppsFlyerTracking.getInstance().push();

        boolean isLogin = Const.mSharedPreferences.getBoolean("isLogedIn", false);
        if (isLogin) {
            // Either value is null if its key was never written, and a successful login removes
            // the password key.
            Const.myUsername = Const.mSharedPreferences.getString("login", null);
            Const.myPassword = Const.mSharedPreferences.getString("password", null);

            SharedPreferences.Editor e = Const.mSharedPreferences.edit();
            e.putLong("last_activity", System.currentTimeMillis());
            e.apply();

            Intent intent = new Intent(MyApp.getContext(), MainNoteActivity.class);
            startActivity(intent);
            finish();
        } else {
            ButterKnife.bind(this);
            try {
                // Renders the SVG background once into a Picture; a parse failure is only logged,
                // and the image view keeps what the layout gives it.
                SVG svg = SVG.getFromResource(this, R.raw.bg_smarty_notes);
                Drawable drawable = new PictureDrawable(svg.renderToPicture());
                backgroundImageView.setImageDrawable(drawable);
                backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (SVGParseException e) {
                e.printStackTrace();
            }
            setRememberText();
            problemAnimation = AnimationUtils.loadAnimation(this, R.anim.anim3);
            passwordFlag = false;
            registerFlag = false;
        }
    }

    /**
     * Clears any message left from an earlier attempt, then reports a screen view named
     * "Image~LoginActivity" when an analytics tracker exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        problemTextView.setText("");
        if (MyApp.getTracker() != null) {
            MyApp.getTracker().setScreenName("Image~" + getClass().getSimpleName());
            MyApp.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
    //endregion

    //region My Asynchronous Tasks

    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    public class MyLoginAsyncTask extends MyAsyncTask<String, Void, Integer> {

        //region Fields
        private final String login;
        /**
         * Credentials are captured at construction, so doInBackground ignores its varargs and
         * execute() is called with none.
         */
        private final String password;
        //endregion

        //region Constructor
        public MyLoginAsyncTask(String login, String password) {
            this.login = login;
            this.password = password;
        }
        //endregion

        //region Methods

        //region When Starting
        @Override
        protected Integer doInBackground(String... params) {
            // A null response is mapped to code 0, which onPostExecute handles like any code other
            // than 200 or 403.
            Response response = API.login(login, password);
            Integer code;
            if (response == null) {
                code = 0;
            } else {
                Result res = new Result(response);
                res.print("Login:");
                code = res.getCode();
            }
            return code;
        }
        //endregion

        //region When Finishing
        @Override
        protected void onPostExecute(Integer code) {
            // On 200 it stores the login name and the isLogedIn flag, removes any saved password,
            // keeps the password only in Const, and opens MainNoteActivity. On 403 it shows
            // blockGuardPasswordIncorrect, and on every other code a server error. Both failure
            // branches blank the stored login and password, clear the flag, delete the avatar and
            // clear DBActionsHelper, SmartyGroupsDB and SmartyElementDB.
            Log.i("code", "" + code);
            progressWheel.setVisibility(View.INVISIBLE);
            if (code == 200) {
                SharedPreferences.Editor e = Const.mSharedPreferences.edit();
                e.putString("login", login);
                e.remove("password");
                e.putBoolean("isLogedIn", true);
                e.putLong("last_activity", System.currentTimeMillis());
                e.apply();

                Const.myUsername = login;
                Const.myPassword = password;

                Intent intent = new Intent(MyApp.getContext(), MainNoteActivity.class);
                startActivity(intent);
                finish();
            } else if (code == 403) {
                problemTextView.setText(R.string.blockGuardPasswordIncorrect);
                problemTextView.startAnimation(problemAnimation);

                SharedPreferences.Editor e = Const.mSharedPreferences.edit();
                e.putString("login", "");
                e.putString("password", "");
                e.putBoolean("isLogedIn", false);
                e.apply();

                AvatarManager.getInstance().deleteAvatar();
                DBActionsHelper.getInstance().deleteAll();
                SmartyGroupsDB.getInstance().deleteAll();
                SmartyElementDB.getInstance().deleteAll();
            } else {
                problemTextView.setText(R.string.appStatusServerError);
                problemTextView.startAnimation(problemAnimation);

                SharedPreferences.Editor e = Const.mSharedPreferences.edit();
                e.putString("login", "");
                e.putString("password", "");
                e.putBoolean("isLogedIn", false);
                e.apply();

                AvatarManager.getInstance().deleteAvatar();
                DBActionsHelper.getInstance().deleteAll();
                SmartyGroupsDB.getInstance().deleteAll();
                SmartyElementDB.getInstance().deleteAll();
            }
        }
        //endregion

        //endregion
    }

    /**
     * Represents an asynchronous registration task used to sign up the user.
     */
    private class RegisterTask extends AsyncTask<String, Void, Integer> {
        /**
         * Set from the execute parameters inside doInBackground and read again in onPostExecute;
         * AsyncTask makes those writes visible there.
         */
        String email, password;

        //region When Starting
        @Override
        protected Integer doInBackground(String... params) {
            // Expects exactly two parameters, email then password, in the order onRegister passes
            // them.
            email = params[0];
            password = params[1];

            Response response = API.signUpSync(email, password);
            Integer code;
            if (response == null)
                code = 0;
            else {
                String s = API.printResponse(response);

                try {
                    AppsFlyerTracking.getInstance().register(email, response, s);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                code = response.code();
            }
            return code;
        }
        //endregion

        //region When Finishing
        @Override
        protected void onPostExecute(Integer code) {
            // On 422 it shows pass_info and drops back to login mode through onBottomButtonClick,
            // because registerFlag is still true at this point. On 200 it calls login with the
            // same email and password, which repeats the checks and starts MyLoginAsyncTask. Any
            // other code, including 0 for no response, shows a server error and wipes stored
            // credentials and local data, as a failed login does.
            progressWheel.setVisibility(View.INVISIBLE);
            if (code == 422) {
                problemTextView.setText(R.string.pass_info);
                problemTextView.startAnimation(problemAnimation);
                onBottomButtonClick(null);
            } else if (code == 200) {
                login(email, password);
            } else {
                problemTextView.setText(R.string.appStatusServerError);
                problemTextView.startAnimation(problemAnimation);

                SharedPreferences.Editor e = Const.mSharedPreferences.edit();
                e.putString("login", "");
                e.putString("password", "");
                e.putBoolean("isLogedIn", false);
                e.apply();

                AvatarManager.getInstance().deleteAvatar();
                DBActionsHelper.getInstance().deleteAll();
                SmartyGroupsDB.getInstance().deleteAll();
                SmartyElementDB.getInstance().deleteAll();
            }
        }
        //endregion
    }
    //endregion

    //region Auxiliary Methods
    private boolean validate(String emailStr) {
        String reg = Patterns.EMAIL_ADDRESS.matcher(emailStr).replaceFirst("");
        return reg.equals("");
    }

    public static void closeKeyboard(Activity ac) {
        ac.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * An empty or malformed address gets the invalid-email toast and nothing is sent. Otherwise
     * the reset request is sent and the success toast appears at once; the callback only prints
     * the response.
     */
    @UiThread
    private void tryToRememberPassword(String str) {
        if (str.equals("") || !validate(str)) {
            Toast.makeText(MyApp.getContext(), R.string.InvalidEmailHint, Toast.LENGTH_SHORT).show();
        } else {
            if (API.isOnline()) {
                API.resetPassword(str, new Callback() {
                    @Override
                    public void onResponse(Response response) {
                        API.printResponse(response);
                    }
                });
                Toast.makeText(MyApp.getContext(), R.string.profileResetSuccess, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(MyApp.getContext(), R.string.internetNoConnection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses the new_group_dialog layout, relabelling its caption as the email field. The dialog
     * is not cancelable, so only OK or Cancel closes it, and OK submits the address and hides the
     * keyboard.
     */
    private void rememberPasswordAlertDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.new_group_dialog, null);
        TextView emailTextView = (TextView) v.findViewById(R.id.textView10);
        final TextView emailEditText = (TextView) v.findViewById(R.id.newGroupNameTextView);
        emailTextView.setText(R.string.profileEmail);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.profileResetTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String str = emailEditText.getText().toString();
                        tryToRememberPassword(str);
                        closeKeyboard(LoginActivity.this);
                    }
                })

                .setNegativeButton(R.string.clientRecoveryBtnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setView(v);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * In login mode the agreement line is emptied. In registration mode it shows the conditions
     * text followed by an HTML link labelled with registrationConditionsLink, and
     * LinkMovementMethod makes that link respond to taps.
     */
    public void setAgreementText() {
        if (!registerFlag)
            agreementTextView.setText("");
        else {
            String href = getString(R.string.registrationConditionsLink);
            String str = getString(R.string.registrationConditions) + " <a href=\"https://vendor.example/terms\">" + href + "</a>";
            agreementTextView.setText(Html.fromHtml(str));
            agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    //endregion
}
