/*
 * Builds a per-printer advanced options screen from printer capabilities stored as JSON in the
 * default shared preferences. onCreate reads the printer passed in the arguments and parses its
 * caps into PrinterCaps. It then deletes saved values for features the printer no longer reports,
 * and adds only the controls the caps allow: profile and output bin lists, a fax number field, and
 * a secure print group with an optional switch, a PIN field and a remember-PIN box. Every
 * preference key is the printer's local id followed by a resource key string, so each printer
 * keeps its own saved choices.
 */
package com.calroro.printservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

public class AdvancedPrintOptionsFragment extends PreferenceFragment {
    private static final String LOG_TAG = "AdvancedPrintOptionsFragment";

    /**
     * Three lookaheads require at least one lowercase letter, one uppercase letter and one digit
     * anywhere in the PIN; length is checked separately. E.g. "Abc1" matches, while "abc1" fails
     * for lack of an uppercase letter.
     */
    private static final String COMPLEX_PW_PATTERN = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).*$";

    /**
     * Kept as fields because the secure print switch listener adds and removes the PIN and
     * remember-PIN preferences long after onCreate returns.
     */
    private PreferenceCategory mSecPrintCategory;
    private TrimmedEditTextPreference mFaxNumberPref;
    private TrimmedEditTextPreference mSecPrintPinPref;
    private CheckBoxPreference mSecPrintRememberPinPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The printer to configure arrives in the fragment arguments under
        // PrintService.EXTRA_PRINTER_INFO.
        PrinterInfo printer = getArguments().getParcelable(PrintService.EXTRA_PRINTER_INFO);
        try {
            final Activity activity = getActivity();
            final Resources resources = getResources();

            // The static layout is loaded first because the general category looked up below must
            // come from it.
            addPreferencesFromResource(R.layout.fragment_advanced_print_options);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            String printerLocalId = printer.getId().getLocalId();
            // Caps are stored per printer as a JSON string under the local id plus the caps key.
            // An empty or missing value aborts setup through the catch at the end, leaving only
            // the static layout.
            String jsonPrinterCaps = prefs.getString(printerLocalId + resources.getString(R.string.opts_printer_caps_key), "");
            if (jsonPrinterCaps.isEmpty()) {
                throw new IllegalArgumentException("Printer's caps not found in preferences");
            }

            PrinterCaps printerCaps;
            // Both parse failures are rethrown as IllegalArgumentException, so the single catch at
            // the end logs them with their message.
            try {
                printerCaps = new PrinterCaps(jsonPrinterCaps);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid format of printer caps in prefernces: " + e.getMessage());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Failed to parse preferences printer caps: " + e.getMessage());
            }

            // Stale values are cleared before any preference is built, so a control created below
            // never picks up a value saved for a feature the printer no longer has.
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            List<PrinterCaps.Profile> profiles = printerCaps.profiles;
            // Only a null list clears the stored profile; an empty list keeps it, though no picker
            // is shown below.
            if (null == profiles) {
                prefsEditor.remove(printerLocalId + resources.getString(R.string.opts_profile_key));
            }

            PrinterCaps.SecurePrint secPrint = printerCaps.securePrint;
            // The PIN and remember-PIN values are dropped when secure print is absent or disabled;
            // the saved value of the enable switch is left as is.
            if (null == secPrint || !secPrint.enable) {
                prefsEditor.remove(printerLocalId + resources.getString(R.string.opts_secprn_pin_key));
                prefsEditor.remove(printerLocalId + resources.getString(R.string.opts_secprn_remember_pin_key));
            }

            List<PrinterCaps.Bin> bins = printerCaps.bins;
            if (null == bins) {
                prefsEditor.remove(printerLocalId + resources.getString(R.string.opts_bin_key));
            }

            if (!printerCaps.fax) {
                prefsEditor.remove(printerLocalId + resources.getString(R.string.opts_fax_number_key));
            }

            // apply() updates the in-memory values at once and writes to disk in the background,
            // so the reads below already see the removals.
            prefsEditor.apply();

            PreferenceCategory genCategory = (PreferenceCategory) findPreference(resources.getString(R.string.opts_gen_category_key));

            // Lists are added only when non-empty, because each helper falls back to index 0 and
            // needs at least one item.
            if (null != profiles && profiles.size() > 0) {
                ListPreference profilePref = createPrintProfilePreference(prefs, resources, activity, printerLocalId, profiles);
                genCategory.addPreference(profilePref);
            }

            if (null != bins && bins.size() > 0) {
                ListPreference binPref = createBinPreference(prefs, resources, activity, printerLocalId, bins);
                genCategory.addPreference(binPref);
            }

            if (printerCaps.fax) {
                mFaxNumberPref = new TrimmedEditTextPreference(activity);
                mFaxNumberPref.setKey(printerLocalId + resources.getString(R.string.opts_fax_number_key));
                mFaxNumberPref.setTitle(resources.getString(R.string.opts_fax_number_title));
                mFaxNumberPref.setSummary(resources.getString(R.string.opts_fax_number_summary));

                final EditText editText = mFaxNumberPref.getEditText();

                // The listener reads the trimmed text from the dialog's EditText rather than
                // newValue. An empty number shows a message box and returns false, so the previous
                // value stays saved.
                mFaxNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String fax = editText.getText().toString().trim();
                        boolean res = !fax.isEmpty();
                        if (!res) {
                            MessageBox.show(getActivity(), resources.getString(R.string.opts_fax_number_val_title), resources.getString(R.string.error_fax_number));
                        }
                        return res;
                    }
                });

                genCategory.addPreference(mFaxNumberPref);
            }

            // Secure print options get their own category, appended at the end of the screen.
            if (null != secPrint && secPrint.enable) {
                // Category, that holds secure printing-related options
                mSecPrintCategory = new PreferenceCategory(activity);
                mSecPrintCategory.setKey(resources.getString(R.string.opts_secprn_category_key));
                mSecPrintCategory.setTitle(resources.getString(R.string.opts_secprn_category_title));
                getPreferenceScreen().addPreference(mSecPrintCategory);

                // When secure print is forced there is no switch, and the PIN fields are always
                // shown (see the check at the end).
                if (!secPrint.force) {
                    SwitchPreference secPrintEnablePref = new SwitchPreference(activity);
                    secPrintEnablePref.setKey(printerLocalId + resources.getString(R.string.opts_secprn_enable_key));
                    secPrintEnablePref.setTitle(resources.getString(R.string.opts_secprn_enable_title));
                    secPrintEnablePref.setSummary(resources.getString(R.string.opts_secprn_enable_summary));
                    secPrintEnablePref.setDefaultValue(false);
                    mSecPrintCategory.addPreference(secPrintEnablePref);

                    // Flipping the switch shows or hides the PIN and remember-PIN preferences, and
                    // returning true lets the new state be saved. The two fields it uses are
                    // assigned further down in onCreate, before the user can flip it.
                    secPrintEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean enable = (Boolean) newValue;
                            if (enable) {
                                mSecPrintCategory.addPreference(mSecPrintPinPref);
                                mSecPrintCategory.addPreference(mSecPrintRememberPinPref);
                            } else {
                                mSecPrintCategory.removePreference(mSecPrintPinPref);
                                mSecPrintCategory.removePreference(mSecPrintRememberPinPref);
                            }
                            return true;
                        }
                    });
                }

                mSecPrintPinPref = new TrimmedEditTextPreference(activity);
                mSecPrintPinPref.setKey(printerLocalId + resources.getString(R.string.opts_secprn_pin_key));
                mSecPrintPinPref.setTitle(resources.getString(R.string.opts_secprn_pin_title));
                mSecPrintPinPref.setSummary(resources.getString(R.string.opts_secprn_pin_summary));

                final EditText editText = mSecPrintPinPref.getEditText();

                // Defaults to a text password field. complexPw takes priority over pin style 2,
                // because a complex PIN needs letters.
                int pinInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                // Pin style 2 means digits-only PIN
                if (!secPrint.complexPw && 2 == secPrint.pinStyle) {
                    pinInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                    // The hint template is filled with the minimum and maximum PIN length, e.g. 4
                    // and 8.
                    editText.setHint(String.format(resources.getString(R.string.opts_secprn_pin_hint_digits),
                            secPrint.pinMin, secPrint.pinMax));
                } else {
                    editText.setHint(String.format(resources.getString(R.string.opts_secprn_pin_hint),
                            secPrint.pinMin, secPrint.pinMax));
                }
                editText.setInputType(pinInputType);
                // Typing is capped at pinMax characters. The listener still checks both bounds
                // because the text is trimmed and may be shorter than pinMin.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(secPrint.pinMax)});

                mSecPrintPinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String pin = editText.getText().toString().trim();
                        // Length is checked on the trimmed text first, and complexity only if
                        // length passed, so the message names the first rule broken. E.g. with
                        // pinMin 4, pinMax 8 and complexPw set, "ab1" fails on length, "abcd1"
                        // fails the pattern and "Abcd1" passes.
                        boolean res = (pin.length() >= secPrint.pinMin && pin.length() <= secPrint.pinMax);
                        String error = (!res) ?
                                String.format(resources.getString(R.string.error_pin_length), secPrint.pinMin, secPrint.pinMax) :
                                "";
                        if (res && secPrint.complexPw) {
                            res = pin.matches(COMPLEX_PW_PATTERN);
                            if (!res) {
                                error = resources.getString(R.string.error_pin_complex_pw);
                            }
                        }
                        if (!res) {
                            MessageBox.show(getActivity(), resources.getString(R.string.opts_secprn_pin_val_title), error);
                        }
                        // Returning false rejects the entry, so the stored PIN is unchanged.
                        return res;
                    }
                });

                mSecPrintRememberPinPref = new CheckBoxPreference(activity);
                mSecPrintRememberPinPref.setKey(printerLocalId + resources.getString(R.string.opts_secprn_remember_pin_key));
                mSecPrintRememberPinPref.setTitle(resources.getString(R.string.opts_secprn_remember_pin_title));
                mSecPrintRememberPinPref.setSummary(resources.getString(R.string.opts_secprn_remember_pin_summary));

                // Initial visibility mirrors the switch: the fields are shown when secure print is
                // forced or when the saved enable value is true, and hidden by default.
                if (secPrint.force || prefs.getBoolean(printerLocalId + resources.getString(R.string.opts_secprn_enable_key), false)) {
                    mSecPrintCategory.addPreference(mSecPrintPinPref);
                    mSecPrintCategory.addPreference(mSecPrintRememberPinPref);
                }
            }
        } catch (Exception e) {
            // Any failure during setup is only logged. Preferences added before the failure stay
            // on screen and the rest are skipped.
            Log.e(LOG_TAG, "onCreate(): " + e.getMessage());
        }
    }

    /**
     * Fills the profile list and picks the item to select. With no saved id, the last profile
     * flagged isDefault wins, else the first. With a saved id, the case-insensitive match wins,
     * else the first. E.g. profiles A and B with B marked default and nothing saved give index 1.
     */
    private ListPreference createPrintProfilePreference(SharedPreferences prefs, Resources resources, Context ctx, String printerLocalId, List<PrinterCaps.Profile> profiles) {
        ListPreference profilePref = new ListPreference(ctx);
        profilePref.setKey(printerLocalId + resources.getString(R.string.opts_profile_key));
        profilePref.setTitle(resources.getString(R.string.opts_profile_title));
        profilePref.setDialogTitle(resources.getString(R.string.opts_profile_dlg_title));
        // The %1$s summary lets ListPreference show the name of the currently chosen entry.
        profilePref.setSummary("%1$s");

        String selectedProfileId = prefs.getString(printerLocalId + resources.getString(R.string.opts_profile_key), "");

        // entries and entryValues are parallel arrays: names for display, ids for storage.
        String[] entries = new String[profiles.size()];
        String[] entryValues = new String[profiles.size()];
        int defItem = 0;
        int i = 0;
        for (PrinterCaps.Profile profile : profiles) {
            entries[i] = profile.name;
            entryValues[i] = profile.id;
            if ((null != selectedProfileId) && !selectedProfileId.isEmpty()) {
                if (selectedProfileId.equalsIgnoreCase(profile.id)) {
                    defItem = i;
                }
            } else if (profile.isDefault) {
                defItem = i;
            }
            i++;
        }
        profilePref.setEntries(entries);
        profilePref.setEntryValues(entryValues);
        profilePref.setValueIndex(defItem);
        // Only an empty saved value triggers this write, so a first-time default id is stored
        // right away.
        if (selectedProfileId.isEmpty()) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(printerLocalId + resources.getString(R.string.opts_profile_key), profiles.get(defItem).id);
            prefsEditor.apply();
        }
        return profilePref;
    }

    /**
     * Uses the same selection rules as the profile list, applied to output bins, but the chosen
     * default is not written to preferences here.
     */
    private ListPreference createBinPreference(SharedPreferences prefs, Resources resources, Context ctx, String printerLocalId, List<PrinterCaps.Bin> bins) {
        ListPreference binPref = new ListPreference(ctx);
        binPref.setKey(printerLocalId + resources.getString(R.string.opts_bin_key));
        binPref.setTitle(resources.getString(R.string.opts_bin_title));
        binPref.setDialogTitle(resources.getString(R.string.opts_bin_dlg_title));
        binPref.setSummary("%1$s");

        String selectedBinId = prefs.getString(printerLocalId + resources.getString(R.string.opts_bin_key), "");

        String[] entries = new String[bins.size()];
        String[] entryValues = new String[bins.size()];
        int defItem = 0;
        int i = 0;
        for (PrinterCaps.Bin bin : bins) {
            entries[i] = bin.name;
            entryValues[i] = bin.id;
            if ((null != selectedBinId) && !selectedBinId.isEmpty()) {
                if (selectedBinId.equalsIgnoreCase(bin.id)) {
                    defItem = i;
                }
            } else if (bin.isDefault) {
                defItem = i;
            }
            i++;
        }
        binPref.setEntries(entries);
        binPref.setEntryValues(entryValues);
        binPref.setValueIndex(defItem);

        return binPref;
    }
}
