/*
 * Settings screen that shows the app version, holds the router base URL and hosts one of three
 * sign fragments. onCreate loads the router URL, server URL and auth info from the default shared
 * preferences. Empty URLs fall back to resource defaults, which are saved at once; the UI is built
 * next, then SignOut or AuthOptions is shown depending on whether the user is authenticated. The
 * fragments report back through the three listener interfaces, moving AuthOptions to SignIn,
 * SignIn to SignOut and SignOut back to AuthOptions. Each step persists either the server URL or
 * the auth info. Changing the router URL while the SignOut fragment is shown signs the user out.
 */
package com.calroro.printservice;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity
        implements AuthOptionsFragment.OnAuthOptionsListener,
        SignInFragment.OnSignInListener, SignOutFragment.OnSignOutListener {

    private static String LOG_TAG = "SettingsActivity";

    private ImageView mSettingsLogo;
    private String mVersion;
    private TextView mVersionTextView;

    private LinearLayout mServerUrlContainer;
    private TextInputLayout mServerUrlTextInputLayout;
    private TextInputEditText mServerUrlEditText;

    private Button mSaveButton;

    private Switch mProductionSwitch;

    private FrameLayout mSignContainer;

    enum SignFragment { AuthOptions, SignIn, SignOut }
    /**
     * Null until the first setCurrentSignFragment call, so that first call always attaches a
     * fragment.
     */
    private SignFragment mCurrentSignFragment;


    private Resources mResources;
    private SharedPreferences mPreferences;

    private AuthInfo mAuthInfo;
    private String mRouterBaseUrl;
    private String mServerBaseUrl;
    private AuthOptions mAuthOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mResources = getResources();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The order matters: initializeUI compares mRouterBaseUrl against the production value,
        // and the sign fragments read mAuthInfo, so both must be loaded before the UI and the
        // fragment are set up.
        initializeVersion();

        initializeRouterBaseUrl();

        initializeServerBaseUrl();

        initializeAuthInfo();

        initializeUI();

        setCurrentSignFragment(mAuthInfo.isAuthenticated() ? SignFragment.SignOut : SignFragment.AuthOptions);

    }

    private void initializeVersion() {
        String packageName = getApplicationContext().getPackageName();
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            // Any failure while looking up the package leaves the version shown as "Unknown".
            mVersion = packageInfo.versionName;
        } catch (Exception e) {
            mVersion = "Unknown";
        }
    }

    private void initializeUI() {

        mSettingsLogo = (ImageView)findViewById(R.id.ivSettingsLogo);

        // A long press reveals the hidden server URL settings.
        mSettingsLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The panel stays visible only until the next onResume, which hides it again.
                mServerUrlContainer.setVisibility(View.VISIBLE);
                return true;
            }
        });

        mVersionTextView  = (TextView) findViewById(R.id.tvVersion);
        mVersionTextView.setText(String.format(mResources.getString(R.string.application_version_fmt), mVersion));

        mSignContainer = (FrameLayout) findViewById(R.id.flSigningContainer);

        // The comparison ignores case, so a stored URL that differs from the production resource
        // string only in letter case still counts as production.
        boolean isProductionServer = mRouterBaseUrl.equalsIgnoreCase(mResources.getString(R.string.prefs_router_base_url));

        mServerUrlContainer = (LinearLayout)findViewById(R.id.llServerUrlContainer);
        mServerUrlTextInputLayout = (TextInputLayout)findViewById(R.id.tilServerUrl);
        mServerUrlEditText = (TextInputEditText)findViewById(R.id.tietServerUrl);
        // On the production server the URL can't be typed; it can only be changed through the
        // switch.
        mServerUrlEditText.setEnabled(!isProductionServer);
        mServerUrlEditText.setText(mRouterBaseUrl);
        // The watcher is added after the initial setText, so loading the stored URL doesn't run
        // validation; later setText calls from the switch do run it.
        mServerUrlEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String url = s.toString().trim();
                // An invalid URL shows the error and blocks saving.
                if (FieldValidator.isUrl(url) == false) {
                    mServerUrlTextInputLayout.setError(mResources.getString(R.string.error_invalid_url));
                    mSaveButton.setEnabled(false);
                } else {
                    mServerUrlTextInputLayout.setError(null);
                    // Save is offered only for a valid URL that differs, ignoring case, from the
                    // stored one; retyping the current URL leaves it disabled.
                    mSaveButton.setEnabled(!mRouterBaseUrl.equalsIgnoreCase(url));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mServerUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus loss the field is checked again and only the error is shown; the save
                // button's state is left as the watcher set it.
                if (!hasFocus) {
                    String url = mServerUrlEditText.getText().toString().trim();
                    if (FieldValidator.isUrl(url) == false) {
                        mServerUrlTextInputLayout.setError(mResources.getString(R.string.error_invalid_url));

                    }
                }
            }
        });

        mSaveButton = (Button)findViewById(R.id.btnSave);
        // Save starts disabled and is enabled only by the watcher after an edit.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text becomes the router URL; saveRouterBaseUrl then disables the
                // button again and signs out if the SignOut fragment is shown.
                mRouterBaseUrl = mServerUrlEditText.getText().toString().trim();
                saveRouterBaseUrl();
            }
        });

        mProductionSwitch = (Switch)findViewById(R.id.swProduction);
        mProductionSwitch.setChecked(isProductionServer);

        mProductionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // While the switch is on, both the field and Save are disabled; turning it off
                // re-enables them before the setText below lets the watcher disable Save again,
                // because the text then equals the stored URL.
                mServerUrlEditText.setEnabled(!b);
                mSaveButton.setEnabled(!b);

                if (b) {
                    String url = mResources.getString(R.string.prefs_router_base_url);
                    // Saving only on a real change avoids signing the user out when the URL is
                    // already the production one.
                    if (!mRouterBaseUrl.equalsIgnoreCase(url)) {
                        mRouterBaseUrl = url;
                        saveRouterBaseUrl();
                    }
                    mServerUrlEditText.setText(mRouterBaseUrl);
                } else {
                    // Turning production off always replaces any URL with the stage default and
                    // saves it, which also signs out a signed-in user.
                    mRouterBaseUrl = mResources.getString(R.string.prefs_router_base_url_stage);
                    mServerUrlEditText.setText(mRouterBaseUrl);
                    saveRouterBaseUrl();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the panel revealed by a long press is hidden again after the
        // screen returns to the foreground.
        mServerUrlContainer.setVisibility(View.INVISIBLE);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow in the action bar behaves like the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCurrentSignFragment(final SignFragment fragment) {
        // Requesting the fragment already shown does nothing, which avoids a needless replace
        // transaction.
        if (fragment == mCurrentSignFragment)
            return;

        mCurrentSignFragment = fragment;

        displayFragment(mCurrentSignFragment);
    }

    private void displayFragment(final SignFragment fragment) {
        // Each case builds a new fragment from the current state: SignIn also needs mAuthOptions,
        // so it is only reachable after onAuthOptions has stored them.
        switch (fragment) {
            case AuthOptions:
                attachFragment(AuthOptionsFragment.newInstance(mAuthInfo.getUserName()));
                break;

            case SignIn:
                attachFragment(SignInFragment.newInstance(mAuthInfo.getUserName(), mAuthOptions));
                break;

            case SignOut:
                attachFragment(SignOutFragment.newInstance(mAuthInfo.getUserName(), mAuthInfo.getIdpType()));
                break;
        }
    }

    private void attachFragment(final Fragment fragment) {
        // Replaces whatever sits in the sign container, using a fade transition.
        getSupportFragmentManager().beginTransaction().setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(mSignContainer.getId(), fragment).commit();
    }

    @Override
    public void onAuthOptions(AuthOptions authOptions, String userName) {
        // The server URL chosen by the auth options is persisted before SignIn is shown, so later
        // requests read the updated preference.
        mServerBaseUrl = authOptions.getServerBaseUrl();
        saveServerBaseUrl();
        mAuthOptions = authOptions;
        if (mAuthInfo == null)
            mAuthInfo = new AuthInfo();

        mAuthInfo.setUserName(userName);

        setCurrentSignFragment(SignFragment.SignIn);
    }

    @Override
    public void onSignIn(AuthInfo authInfo) {
        // A null result keeps the previous auth info unchanged but still switches to the SignOut
        // fragment.
        if (authInfo != null) {
            mAuthInfo = authInfo;
            saveAuthInfo();
        }
        setCurrentSignFragment(SignFragment.SignOut);
    }

    @Override
    public void onSignOut() {
        // The auth info is reset and the cleared state is saved, so a restart shows AuthOptions.
        mAuthInfo.reset();
        saveAuthInfo();
        setCurrentSignFragment(SignFragment.AuthOptions);
    }

    private void initializeRouterBaseUrl() {
        // onCreate calls this while the field is still null, so the preference is read; an empty
        // stored value falls back to the production URL resource, which is written back
        // immediately.
        if (mRouterBaseUrl == null || mRouterBaseUrl.isEmpty()) {
            mRouterBaseUrl = mPreferences.getString(mResources.getString(R.string.prefs_router_base_url_key), "");
            if (mRouterBaseUrl.isEmpty()) {
                mRouterBaseUrl = mResources.getString(R.string.prefs_router_base_url);
                saveRouterBaseUrl();
            }
        }
    }

    private void initializeServerBaseUrl() {
        if (mServerBaseUrl == null || mServerBaseUrl.isEmpty()) {
            // Same fallback as for the router URL: an empty preference is replaced by the resource
            // default and saved.
            mServerBaseUrl = mPreferences.getString(mResources.getString(R.string.prefs_server_base_url_key), "");
            if (mServerBaseUrl.isEmpty()) {
                mServerBaseUrl = mResources.getString(R.string.prefs_server_base_url);
                saveServerBaseUrl();
            }
        }
    }

    private void initializeAuthInfo() {
        String authInfoJson = mPreferences.getString(mResources.getString(R.string.prefs_auth_info_key), "");
        // A stored JSON string that can't be parsed shows an error toast, and the code below then
        // falls back to empty auth info.
        if (authInfoJson != null && !authInfoJson.isEmpty()) {
            try {
                JSONObject authInfoJsonObject = new JSONObject(authInfoJson);
                mAuthInfo = new AuthInfo(authInfoJsonObject);
            } catch (Exception e) {
                handleException(R.string.error_read_auth_info, e);
            }
        }
        // After this, mAuthInfo is non-null, which onCreate and onSignOut rely on.
        if (mAuthInfo == null)
            mAuthInfo = new AuthInfo();
    }

    private void saveRouterBaseUrl() {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(mResources.getString(R.string.prefs_router_base_url_key), mRouterBaseUrl);
            editor.apply();
            // The UI may not be initialized yet when called during startup.
            if (mSaveButton != null) {
                mSaveButton.setEnabled(false);
            }

            // While signed in, a router URL change signs the user out through the hosted fragment.
            // During startup mCurrentSignFragment is still null, so this branch is skipped.
            if (SignFragment.SignOut == mCurrentSignFragment) {
                ((SignOutFragment)getSupportFragmentManager().findFragmentById(mSignContainer.getId())).signOut();
            }
        } catch (Exception e) {
            // Any exception here, including one from the fragment lookup or cast, is reported as a
            // router URL save error.
            handleException(R.string.error_save_router_url, e);
        }
    }

    private void saveServerBaseUrl() {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(mResources.getString(R.string.prefs_server_base_url_key), mServerBaseUrl);
            editor.apply();
        } catch (Exception e) {
            handleException(R.string.error_save_server_url, e);
        }
    }

    private void saveAuthInfo() {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(mResources.getString(R.string.prefs_auth_info_key), mAuthInfo.toJson().toString());
            editor.apply();
        } catch (Exception e) {
            handleException(R.string.error_save_auth_info, e);
        }
    }

    private void handleException(int messageId, Exception e) {
        handleException(mResources.getString(messageId), e);
    }

    private void handleException(String message, Exception e) {
        // The exception text is appended directly to the message, with no separator.
        message += e.toString();
        handleError(message);
    }

    private void handleError(String message) {
        // Every error is both shown as a long toast and logged.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Log.e(LOG_TAG, message);
    }

}
