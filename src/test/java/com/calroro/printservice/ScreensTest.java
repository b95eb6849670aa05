/*
 * Drives the settings, sign-in and advanced print options screens under Robolectric and checks
 * what they show and what they save in the default shared preferences. Sign-in tests send the
 * router lookup to the Spooler's server, type a user name, click sign-in and complete the activity
 * the click started; which fragment then fills the signing container tells the sign-in state.
 * Advanced-option tests first sign in, discover and track a printer, then open
 * AdvancedPrintOptionsActivity with the tracked PrinterInfo in its intent, as the print dialog
 * does. Each test gets a fresh Spooler, unbound afterwards.
 */
package com.calroro.printservice;

import static com.calroro.printservice.Spooler.CLOUD_USER;
import static com.calroro.printservice.Spooler.PASSWORD;
import static com.calroro.printservice.Spooler.PASSWORD_USER;
import static com.calroro.printservice.Spooler.click;
import static com.calroro.printservice.Spooler.completeStartedActivity;
import static com.calroro.printservice.Spooler.context;
import static com.calroro.printservice.Spooler.string;
import static com.calroro.printservice.Spooler.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.identity.client.PublicClientApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Spooler spooler;
    /**
     * Robolectric starts each test with a fresh application, so these preferences begin empty.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

    @Before
    public void setUp() throws Exception {
        spooler = new Spooler(3600);
    }

    @After
    public void tearDown() throws Exception {
        spooler.unbind();
    }

    private static SettingsActivity openSettings() {
        // setup runs create, start and resume; idling the main looper then lets posted work, such
        // as putting the sign-in fragment in place, finish.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static Fragment signFragment(SettingsActivity settings) {
        // AuthOptionsFragment asks for the user name, SignInFragment for a password or provider,
        // and SignOutFragment shows the signed-in user.
        return settings.getSupportFragmentManager().findFragmentById(R.id.flSigningContainer);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity activity, int id) {
        // A null error means the field passed its check.
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    private AuthInfo savedAuthInfo() throws Exception {
        // Parsing an empty string throws, so this is only called after something was saved under
        // the auth info key.
        return new AuthInfo(new JSONObject(prefs.getString(string(R.string.prefs_auth_info_key), "")));
    }

    private void assertSignedInAsCloudUser(SettingsActivity settings, int idpType) throws Exception {
        assertTrue(signFragment(settings) instanceof SignOutFragment);
        AuthInfo authInfo = savedAuthInfo();
        assertEquals(idpType, authInfo.getIdpType());
        assertEquals(CLOUD_USER, authInfo.getUserName());
        assertTrue(authInfo.isAuthorized());
    }

    private void saveAuthInfo(int idpType, String user) throws Exception {
        AuthInfo authInfo = new AuthInfo(idpType, user, "");
        // Setting a token makes the saved info count as signed in, so the settings screen opens on
        // SignOutFragment.
        authInfo.setAccessToken("access");
        prefs.edit().putString(string(R.string.prefs_auth_info_key), authInfo.toJson().toString()).commit();
    }

    /** Types the user name on the settings screen and looks up the sign-in options. */
    private SettingsActivity lookUpSignInOptions(String user) throws Exception {
        // The router lookup goes to the Spooler's server, so the sign-in options come from its
        // data.
        spooler.useStubRouter();
        SettingsActivity settings = openSettings();
        type(settings, R.id.tietUserName, user);
        click(settings, R.id.btSignIn);
        completeStartedActivity(settings);
        return settings;
    }

    @Test
    public void theSettingsScreenSwitchesAndSavesTheRouter() {
        SettingsActivity settings = openSettings();
        String routerKey = string(R.string.prefs_router_base_url_key);
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString());
        View container = settings.findViewById(R.id.llServerUrlContainer);
        // The router fields start invisible and appear only after a long click on the logo.
        assertEquals(View.INVISIBLE, container.getVisibility());
        settings.findViewById(R.id.ivSettingsLogo).performLongClick();
        assertEquals(View.VISIBLE, container.getVisibility());

        Switch production = settings.findViewById(R.id.swProduction);
        assertTrue(production.isChecked());
        assertFalse(settings.findViewById(R.id.tietServerUrl).isEnabled());
        // Unchecking production stores the stage router URL at once and enables the URL field;
        // checking it again restores the production URL.
        production.setChecked(false);
        assertEquals(string(R.string.prefs_router_base_url_stage), prefs.getString(routerKey, ""));
        assertTrue(settings.findViewById(R.id.tietServerUrl).isEnabled());

        type(settings, R.id.tietServerUrl, "router.example.com");
        // Without a scheme the URL fails isUrl, the error shows and Save is disabled; a trailing
        // space and word also fail, as this field is checked untrimmed.
        assertEquals(string(R.string.error_invalid_url), error(settings, R.id.tilServerUrl));
        assertFalse(settings.findViewById(R.id.btnSave).isEnabled());
        type(settings, R.id.tietServerUrl, spooler.server.getBaseUrl());
        assertNull(error(settings, R.id.tilServerUrl));
        type(settings, R.id.tietServerUrl, spooler.server.getBaseUrl() + " x");
        assertFalse(settings.findViewById(R.id.btnSave).isEnabled());
        type(settings, R.id.tietServerUrl, spooler.server.getBaseUrl());
        // Save stores the valid URL under the router key and then disables itself.
        click(settings, R.id.btnSave);
        assertEquals(spooler.server.getBaseUrl(), prefs.getString(routerKey, ""));
        assertFalse(settings.findViewById(R.id.btnSave).isEnabled());

        production.setChecked(true);
        assertEquals(string(R.string.prefs_router_base_url), prefs.getString(routerKey, ""));
    }

    @Test
    public void changingTheRouterSignsOut() throws Exception {
        saveAuthInfo(IdentityProvider.IDP_TYPE_BUILT_IN, PASSWORD_USER);
        SettingsActivity settings = openSettings();
        assertTrue(signFragment(settings) instanceof SignOutFragment);

        ((Switch) settings.findViewById(R.id.swProduction)).setChecked(false);
        ShadowLooper.idleMainLooper();

        assertTrue(signFragment(settings) instanceof AuthOptionsFragment);
        assertFalse(savedAuthInfo().isAuthenticated());
    }

    @Test
    public void theSignInOptionsComeFromTheRouterAndTheServer() throws Exception {
        SettingsActivity settings = lookUpSignInOptions(CLOUD_USER);

        assertTrue(signFragment(settings) instanceof SignInFragment);
        // The lookup stores the server URL the router gave; for the cloud user both provider
        // buttons show, while the password-only user gets them as GONE, taking no space.
        assertEquals(spooler.server.getBaseUrl(), prefs.getString(string(R.string.prefs_server_base_url_key), ""));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnAzureAd).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnGsuite).getVisibility());

        SettingsActivity passwordOnly = lookUpSignInOptions(PASSWORD_USER);
        assertEquals(View.GONE, passwordOnly.findViewById(R.id.btnAzureAd).getVisibility());
        assertEquals(View.GONE, passwordOnly.findViewById(R.id.btnGsuite).getVisibility());
    }

    @Test
    public void userNamesThatAreNoUpnAreRefused() {
        SettingsActivity settings = openSettings();
        // No @, an empty domain and a space in the local part each fail isUpn; the error shows and
        // sign-in stays disabled until a valid name is typed.
        for (String name : Arrays.asList("alice", "alice@", "alice smith@example.com")) {
            type(settings, R.id.tietUserName, name);
            assertEquals(name, string(R.string.error_invalid_upn), error(settings, R.id.tilUserName));
            assertFalse(name, settings.findViewById(R.id.btSignIn).isEnabled());
        }
        type(settings, R.id.tietUserName, PASSWORD_USER);
        assertNull(error(settings, R.id.tilUserName));
        assertTrue(settings.findViewById(R.id.btSignIn).isEnabled());
    }

    @Test
    public void aFailedLookupShowsTheErrorAndStays() {
        Intent intent = AuthOptionsActivity.getAuthOptionsIntent(context(), spooler.server.getBaseUrl(), "nobody@example.com");
        AuthOptionsActivity activity = Robolectric.buildActivity(AuthOptionsActivity.class, intent).setup().get();

        // An unknown user makes the lookup fail; the toast may arrive after a delay, so the test
        // waits for it, and the activity is not finishing.
        waitFor("the error toast", () -> string(R.string.error_get_idps).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signingInWithAPasswordReachesTheRunningService() throws Exception {
        // The service runs with no sign-in, so discovery finds nothing at first.
        spooler.bind();
        spooler.service.createPrinterDiscoverySession();
        spooler.service.startPrinterDiscovery(null);
        ShadowLooper.idleMainLooper();
        assertTrue(spooler.printers.isEmpty());

        SettingsActivity settings = lookUpSignInOptions(PASSWORD_USER);
        type(settings, R.id.tietPassword, PASSWORD);
        click(settings, R.id.btSignIn);
        completeStartedActivity(settings);

        assertTrue(signFragment(settings) instanceof SignOutFragment);
        assertEquals(PASSWORD_USER, ((TextView) settings.findViewById(R.id.tvUserName)).getText().toString());
        assertTrue(savedAuthInfo().isAuthorized());
        // After the sign-in on the screen, restarting discovery on the same bound service finds
        // the three printers without rebinding.
        spooler.service.stopPrinterDiscovery();
        spooler.service.startPrinterDiscovery(null);
        waitFor("the user's printers", () -> spooler.printers.size() == 3);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        SettingsActivity settings = lookUpSignInOptions(PASSWORD_USER);
        type(settings, R.id.tietPassword, "wrong");
        click(settings, R.id.btSignIn);
        completeStartedActivity(settings);

        // A wrong password shows the authorize error, keeps the password screen and saves nothing
        // under the auth info key.
        assertEquals(string(R.string.error_authorize), ShadowToast.getTextOfLatestToast());
        assertTrue(signFragment(settings) instanceof SignInFragment);
        assertEquals("", prefs.getString(string(R.string.prefs_auth_info_key), ""));
    }

    @Test
    public void signingInWithAzureAd() throws Exception {
        PublicClientApplication.chooseAccount(CLOUD_USER);
        SettingsActivity settings = lookUpSignInOptions(CLOUD_USER);
        click(settings, R.id.btnAzureAd);
        completeStartedActivity(settings);

        // Success saves auth info with the provider's type, the cloud user and a token, and the
        // screen switches to sign-out.
        assertSignedInAsCloudUser(settings, IdentityProvider.IDP_TYPE_AZURE_AD);
    }

    @Test
    public void signingInWithGoogleWorkspace() throws Exception {
        // Google sign-in starts from a signed-out state before the account is chosen.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GoogleSignIn.chooseAccount(CLOUD_USER);
        SettingsActivity settings = lookUpSignInOptions(CLOUD_USER);
        click(settings, R.id.btnGsuite);
        completeStartedActivity(settings);

        assertSignedInAsCloudUser(settings, IdentityProvider.IDP_TYPE_GOOGLE_WORKSPACE);
    }

    @Test
    public void cancellingOrARefusedLoginKeepsTheSignInScreen() throws Exception {
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GoogleSignIn.chooseAccount(null);
        SettingsActivity settings = lookUpSignInOptions(CLOUD_USER);
        click(settings, R.id.btnGsuite);
        completeStartedActivity(settings);

        // With no account chosen the provider sign-in fails with the status shown in the toast,
        // and the password screen stays.
        assertEquals("Sign-in failed. Status code = 12501", ShadowToast.getTextOfLatestToast());
        assertTrue(signFragment(settings) instanceof SignInFragment);

        // Back from the provider's page, the activity starts again before it gets the answer.
        ActivityController<GoogleSignInActivity> google = Robolectric.buildActivity(GoogleSignInActivity.class).setup();
        shadowOf(google.get()).getNextStartedActivityForResult();
        google.pause().stop().restart();
        // After the restart, the activity must not start the provider's page again; the first
        // start is taken off the queue beforehand so only a second one would show.
        assertNull(shadowOf(google.get()).peekNextStartedActivityForResult());

        GoogleSignIn.chooseAccount("carol@contoso.com");
        click(settings, R.id.btnGsuite);
        completeStartedActivity(settings);
        // An account other than the looked-up user gets the authorize error, and the screen stays
        // on the sign-in fragment.
        assertEquals(string(R.string.error_authorize), ShadowToast.getTextOfLatestToast());
        assertTrue(signFragment(settings) instanceof SignInFragment);
    }

    @Test
    public void signingOutReturnsToTheUserNameScreen() throws Exception {
        for (int idpType : new int[]{IdentityProvider.IDP_TYPE_BUILT_IN, IdentityProvider.IDP_TYPE_AZURE_AD,
                IdentityProvider.IDP_TYPE_GOOGLE_WORKSPACE}) {
            saveAuthInfo(idpType, CLOUD_USER);
            SettingsActivity settings = openSettings();
            click(settings, R.id.btnSignOut);
            // Built-in sign-out ends at once; provider sign-outs start an activity that must
            // complete before the screen changes.
            if (IdentityProvider.IDP_TYPE_BUILT_IN != idpType) {
                completeStartedActivity(settings);
            }

            assertTrue("IdP " + idpType, signFragment(settings) instanceof AuthOptionsFragment);
            assertFalse(savedAuthInfo().isAuthenticated());
        }
    }

    private PreferenceFragment openAdvancedOptions(String printerId) throws Exception {
        spooler.signIn(PASSWORD_USER, PASSWORD);
        spooler.bind();
        spooler.discover(3);
        // The tracked PrinterInfo goes under the print framework's printer-info extra, which
        // AdvancedPrintOptionsActivity passes to its fragment as arguments.
        Intent intent = new Intent().putExtra("android.intent.extra.print.EXTRA_PRINTER_INFO", spooler.track(printerId));
        Activity activity = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent).setup().get();
        // The activity puts its options fragment in android.R.id.content, so it is found there.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String messageShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Failed option checks are shown as an alert; its message tells which check failed.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theAdvancedOptionsOfAFaxPrinter() throws Exception {
        String staleKey = "uniprint-fax" + string(R.string.opts_secprn_pin_key);
        prefs.edit().putString(staleKey, "1234").commit();
        PreferenceFragment fragment = openAdvancedOptions("uniprint-fax");

        ListPreference profile = (ListPreference) fragment.findPreference("uniprint-fax" + string(R.string.opts_profile_key));
        // The profile list shows the fax printer's two profile names, and opening the options
        // saves the default profile, fax-standard.
        assertEquals(Arrays.asList("Standard fax", "Fine fax"), Arrays.asList(profile.getEntries()));
        assertEquals("fax-standard", prefs.getString("uniprint-fax" + string(R.string.opts_profile_key), ""));
        ListPreference bin = (ListPreference) fragment.findPreference("uniprint-fax" + string(R.string.opts_bin_key));
        assertEquals("tray-1", bin.getValue());
        // A PIN saved for the fax printer is removed when its options open, and no secure print
        // category is shown for it.
        assertFalse(prefs.contains(staleKey));
        assertNull(fragment.findPreference(string(R.string.opts_secprn_category_key)));

        TrimmedEditTextPreference fax = (TrimmedEditTextPreference) fragment.findPreference("uniprint-fax" + string(R.string.opts_fax_number_key));
        fax.getEditText().setText("  ");
        // The change listener refuses a blank fax number and shows the fax error; a number with
        // spaces around it passes, and setText stores it trimmed.
        assertFalse(fax.getOnPreferenceChangeListener().onPreferenceChange(fax, "  "));
        assertEquals(string(R.string.error_fax_number), messageShown());
        fax.getEditText().setText(" 555 0100 ");
        assertTrue(fax.getOnPreferenceChangeListener().onPreferenceChange(fax, " 555 0100 "));
        fax.setText(" 555 0100 ");
        assertEquals("555 0100", prefs.getString("uniprint-fax" + string(R.string.opts_fax_number_key), ""));
    }

    @Test
    public void theSecurePrintSwitchAndPinChecks() throws Exception {
        PreferenceFragment fragment = openAdvancedOptions("office-color");
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference(string(R.string.opts_secprn_category_key));
        String pinKey = "office-color" + string(R.string.opts_secprn_pin_key);
        // The PIN field exists only while secure print is on; the switch's listener adds it when
        // turned on and removes it when turned off.
        assertNull(category.findPreference(pinKey));

        Preference enable = category.findPreference("office-color" + string(R.string.opts_secprn_enable_key));
        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        TrimmedEditTextPreference pin = (TrimmedEditTextPreference) category.findPreference(pinKey);
        // The hint and the length error both use the range 6 to 12.
        assertEquals("6 to 12 characters", pin.getEditText().getHint().toString());
        Preference.OnPreferenceChangeListener check = pin.getOnPreferenceChangeListener();

        pin.getEditText().setText("Ab1");
        // Ab1 is too short; abcdef1 has the length but no capital letter and fails the complexity
        // rule; Abcdef1 passes.
        assertFalse(check.onPreferenceChange(pin, "Ab1"));
        assertEquals(String.format(string(R.string.error_pin_length), 6, 12), messageShown());
        pin.getEditText().setText("abcdef1");
        assertFalse(check.onPreferenceChange(pin, "abcdef1"));
        assertEquals(string(R.string.error_pin_complex_pw), messageShown());
        pin.getEditText().setText("Abcdef1");
        assertTrue(check.onPreferenceChange(pin, "Abcdef1"));
        // Once a valid PIN is accepted, the remember-PIN switch is added.
        assertTrue(null != category.findPreference("office-color" + string(R.string.opts_secprn_remember_pin_key)));

        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, false);
        assertNull(category.findPreference(pinKey));
    }

    @Test
    public void theAddPrintersScreenOpens() {
        Activity activity = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();
        // The screen's first content view is a text view holding the add-printers label.
        TextView text = (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(string(R.string.label_add_printers), text.getText().toString());
    }
}
