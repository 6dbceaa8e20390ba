/*
 * Shows a login form prefilled from the default shared preferences, validates it, and runs
 * UserLoginTask to authenticate against the HAL service. The task fetches the service root, posts
 * the credentials and device details as JSON to the authentication link, checks the returned
 * authorities and stores the access token. Back on the UI thread it either finishes with RESULT_OK
 * or shows the error on a field or in a toast. authTask is shared state: it is non-null while a
 * login runs, blocks new attempts, and is cleared when the task ends or is cancelled. Logo taps
 * and media play keys count toward toggling a persisted developer mode, which shows or hides the
 * change-server button.
 */
package fi.lanrovia.hbx.api.hal.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.app.ServicePreferences;
import fi.lanrovia.hbx.api.client.ui.LoginPreferenceActivity;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.JsonHelper;
import fi.lanrovia.hbx.mediaplayer.util.Security;
import fi.lanrovia.kled.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class LoginActivity extends Activity {
    // UI references.
    private EditText usernameView;
    private EditText passwordView;
    private View loginForm;
    private View loginStatusView;
    private TextView loginStatusMessageView;
    private TextView copyrightView;
    private View registerButton;
    private Context context;
    /**
     * Counts logo taps and media play key presses toward the developer-mode toggle; it returns to
     * 0 each time the toggle fires.
     */
    private int logoClickCount;
    /**
     * Loaded from the DEVELOPER_VALUE preference, flipped by logoClick, and reflected only in the
     * change-server button's visibility.
     */
    private boolean developerMode;

    /**
     * Kept so that each new countdown message cancels the previous toast instead of queuing behind
     * it.
     */
    private Toast toast;

    // Values for username and password at the time of the login attempt.
    private String username, password;
    private View changeServerUrlButton;

    // Keep track of the login task to ensure we can cancel it if requested.
    private UserLoginTask authTask = null;

    /**
     * Opens LoginPreferenceActivity straight at the ServicePreferences fragment, with the header
     * list suppressed.
     */
    private void openServiceSettings() {
        Intent intent = new Intent(this, LoginPreferenceActivity.class);
        intent.putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                ServicePreferences.class.getName());
        intent.putExtra(android.preference.PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(intent);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Both views are made visible before their opposite fades so each fade can be seen; the
        // end listeners then set the final state, leaving the faded-out view GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginStatusView.setVisibility(View.VISIBLE);
            loginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void updateChangeServerUrlVisibility() {
        // The layout may not contain this button, so a null view is left alone.
        if (changeServerUrlButton != null) {
            int visibility = developerMode ? View.VISIBLE : View.GONE;
            changeServerUrlButton.setVisibility(visibility);
        }
    }

    /**
     * Returns at once while a task exists, so repeated taps or Enter presses never start a second
     * login. Password is checked before username, so when both fail the username field gets focus;
     * for example, an empty username with password "a" marks both fields and focuses username.
     */
    public void attemptLogin() {
        if (authTask != null) {
            return;
        }

        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the login attempt.
        username = usernameView.getText().toString();
        password = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        } else if (password.length() < 2) {
            passwordView.setError(getString(R.string.error_invalid_password));
            focusView = passwordView;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameView.setError(getString(R.string.error_field_required));
            focusView = usernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            // authTask is set before execute so that the guard at the top of this method already
            // holds while the task starts.
            authTask = new UserLoginTask();
            authTask.execute((Void) null);
        }
    }

    @Override
    public void finish() {
        if (authTask != null) {
            // cancel(false) lets a running doInBackground continue; onCancelled then clears
            // authTask and restores the form instead of onPostExecute running.
            authTask.cancel(false);
        }
        super.finish();
    }

    public void logoClick() {
        // Toggle developer mode after a configured number of consecutive clicks
        logoClickCount++;
        // The countdown toast appears only on the two taps just before the threshold: with a
        // threshold of 7, counts 5 and 6 pass both tests and show 2 and 1 taps remaining.
        int numClicksToEnableDeveloperMode = getResources().getInteger(R.integer.num_clicks_to_enable_developer_mode);

        if (logoClickCount < numClicksToEnableDeveloperMode &&
                logoClickCount > (numClicksToEnableDeveloperMode - 3)) {
            int remainingClicks = numClicksToEnableDeveloperMode - logoClickCount;
            String text;

            if (developerMode) {
                text = getResources().getQuantityString(R.plurals.debug_taps_to_disable_developer_mode,
                        remainingClicks,
                        remainingClicks);
            } else {
                text = getResources().getQuantityString(R.plurals.debug_taps_to_enable_developer_mode,
                        remainingClicks,
                        remainingClicks);
            }
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }

        // On reaching the threshold the counter resets, the mode flips, the new value is saved
        // under the key read in onCreate, and the change-server button is updated.
        if (logoClickCount >= numClicksToEnableDeveloperMode) {
            logoClickCount = 0;
            developerMode = !developerMode;
            toast.cancel();

            if (developerMode) {
                toast = Toast.makeText(context, R.string.debug_developer_mode_enabled, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context, R.string.debug_developer_mode_disabled, Toast.LENGTH_LONG);
            }
            toast.show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("DEVELOPER_VALUE", developerMode);
            editor.apply();

            updateChangeServerUrlVisibility();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners and the login task can make toasts and read resources
        // through this activity.
        context = this;
        logoClickCount = 0;

        setContentView(R.layout.activity_login);

        // Set up the login form.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The fields are prefilled from the stored values, with the empty_text resource as the
        // default when nothing is stored.
        username = prefs.getString("USERNAME_VALUE", getString(R.string.empty_text));
        password = prefs.getString("PASSWORD_VALUE", getString(R.string.empty_text));
        developerMode = prefs.getBoolean("DEVELOPER_VALUE", false);

        usernameView = (EditText) findViewById(R.id.username);
        usernameView.setText(username);

        passwordView = (EditText) findViewById(R.id.password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Triggers login for the custom login action id or for IME_NULL, which a hardware
                // Enter key sends; other actions are left to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        passwordView.setText(password);

        loginForm = findViewById(R.id.login_form);
        loginStatusView = findViewById(R.id.login_status);
        loginStatusMessageView = (TextView) findViewById(R.id.login_status_message);
        copyrightView = (TextView) findViewById(R.id.copyright_text);
        registerButton = findViewById(R.id.register_button);

        findViewById(R.id.sign_in_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptLogin();
                    }
                });

        changeServerUrlButton = findViewById(R.id.change_server_url);
        if (changeServerUrlButton != null) {
            changeServerUrlButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openServiceSettings();
                    }
                });
        }

        if (registerButton != null) {
            // The register button is hidden on TV devices; elsewhere it opens the register_link
            // resource as a VIEW intent.
            if (AndroidTvUtil.isTVDevice(context)) {
                registerButton.setVisibility(View.GONE);
            } else {
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.register_link)));
                        startActivity(intent);
                    }
                });
            }
        }

        if (copyrightView != null) {
            String text = String.format(getString(R.string.copyright_text), getString(R.string.app_name), "17.02-release-build20170317185044");
            copyrightView.setText(text);
        }

        findViewById(R.id.login_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.login_logo:
                        logoClick();
                        break;
                }

            }
        });
        // The counter is reset again so a fresh activity always starts the tap sequence from zero.
        logoClickCount = 0;
        // Applies the saved developer mode to the change-server button once all views are bound.
        updateChangeServerUrlVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean enable = false;
        // Media play and play/pause keys count as logo taps and are reported as handled, so
        // developer mode can be toggled from a remote; all other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                logoClick();
                enable = true;
                break;
        }
        return (enable) || super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
        // Only the service settings item has an action here; super is still called for every item,
        // so its return value becomes the result.
        switch (item.getItemId()) {
            case R.id.menu_service_settings:
                openServiceSettings();
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String tag = UserLoginTask.class.getSimpleName();
        private HalReader halReader;
        /**
         * Set when login succeeds at the HTTP level but no authority matches; onPostExecute reads
         * it to show the access-rights error on the username field.
         */
        private boolean insufficientRights = false;

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new HalReader is made for each attempt; onPostExecute reads its last response code
            // and exception to choose the error shown.
            halReader = new HalReader(context, "hbx");
            ReadableRepresentation halRepresentation = halReader.getHal(HttpClientHelper.getServiceUrl(context));

            // A non-200 root fetch returns false, and onPostExecute then reports it through that
            // same response code.
            if (halReader.getResponseCode() != 200) {
                Log.e(tag, "Error fetching data");
            } else if (halRepresentation == null) {
                Log.e(tag, "Error parsing response");
            } else {
                Map<String, Object> user = new HashMap<>();
                user.put("username", username);
                user.put("password", password);

                // The device type comes from a resource when the root has embedded resources under
                // the authenticate-client-form rel, otherwise it is the literal android.
                if (!halRepresentation.getResourcesByRel(getString(R.string.hbx_authenticate_client_form)).isEmpty()) {
                    user.put("device_type", getString(R.string.device_type));
                } else {
                    user.put("device_type", "android");
                }

                user.put("mac", Security.getMacAddress(getBaseContext()));
                user.put("device_serial", Security.getSerial(getBaseContext()));
                // Built as the device prefix, the device name and "SDK: " with the platform API
                // level, separated by semicolons.
                user.put("device_model", getString(R.string.device_prefix) + "; " + Security.getDeviceName() + "; " + "SDK: " + Build.VERSION.SDK_INT);
                user.put("action", "update");

                ObjectMapper mapper = JsonHelper.getObjectMapper();
                String writeValueAsString;
                try {
                    // If serialization fails the task returns false while the response code is
                    // still the one from the root fetch.
                    writeValueAsString = mapper.writeValueAsString(user);
                } catch (JsonProcessingException e) {
                    Log.e(tag, e.getMessage());
                    return false;
                }

                Link loginLink = halRepresentation.getLinkByRel("hbx:authentication-client");
                // The body is posted to the href of the hbx:authentication-client link, and the
                // response code is overwritten with this request's result.
                ReadableRepresentation loginRR = halReader.postHal(loginLink.getHref(), writeValueAsString);

                if (halReader.getResponseCode() != 200) {
                    Log.w(tag, "Login failed");
                } else if (loginRR != null) {
                    List<String> authorities = (List<String>) loginRR.getProperties().get("authorities");

                    // Loop through authorities
                    boolean authOk = false;
                    // matches() needs the whole authority string to fit, parentheses included, so
                    // one authority that starts with this text but carries more after the closing
                    // parenthesis does not count; a single matching authority is enough.
                    Pattern aPattern = Pattern.compile("\\(GrantedApplicationAccess for HBX valid.*\\)");

                    for (String auth : authorities) {

                        Matcher aMatcher = aPattern.matcher(auth);
                        if (aMatcher.matches()) {
                            authOk = true;
                        }
                    }

                    if (!authOk) {
                        insufficientRights = true;
                        return false;
                    }
                    String token = (String) loginRR.getProperties().get("access_token");
                    // The access token from the response is stored against the reader's host for
                    // later requests.
                    halReader.storeContextToken(halReader.getHost(), token, false);

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    editor.apply();

                    // Reset the Firebase instance id
                    try {
                        // Deleting the Firebase instance id is a blocking call, made here on the
                        // background thread; an IOException is only printed, and the login still
                        // counts as successful.
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onCancelled() {
            // Clears authTask so a later attempt is allowed and brings the form back.
            authTask = null;
            showProgress(false);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            authTask = null;
            showProgress(false);

            if (success) {
                setResult(RESULT_OK);
                finish();
            } else if (insufficientRights) {
                usernameView.setError(getString(R.string.insufficient_access_rights));
                usernameView.requestFocus();
            } else if (halReader.getResponseCode() == 401) {
                ReadableRepresentation representation = halReader.getErrorResponseRR();
                // The message value from the error response is shown on the password field;
                // without it the generic incorrect-credentials text is used.
                String errorText = (String) representation.getValue("message");

                if (errorText != null) {
                    passwordView.setError(errorText);
                } else {
                    passwordView.setError(getString(R.string.error_incorrect_credentials));
                }

                passwordView.requestFocus();
            } else if (halReader.hasException() && (halReader.getLastException() instanceof SSLHandshakeException)) {
                Toast ssleToast = Toast.makeText(context, R.string.error_ssl_exception, Toast.LENGTH_LONG);
                ssleToast.setGravity(Gravity.CENTER, 0, 0);
                ssleToast.show();
            } else if (halReader.getResponseCode() != 200) {
                Toast toast = Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Log.e(tag, getString(R.string.unhandled_login_failure));
            }
        }
    }
}
