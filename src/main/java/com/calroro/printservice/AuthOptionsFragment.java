/*
 * Collects a user name, checks it with FieldValidator.isUpn as the user types, and on the sign-in
 * click starts AuthOptionsActivity to look up that user's authentication options. The lookup uses
 * the router base URL read from the default shared preferences. The result comes back through
 * onActivityResult, is parsed from JSON into AuthOptions, and is handed to the host activity
 * through OnAuthOptionsListener together with the user name. The host must implement that
 * listener, which onAttach enforces and onDetach clears. mUserName starts from the fragment
 * argument and is replaced by the trimmed field text on each click.
 */
package com.calroro.printservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AuthOptionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AuthOptionsFragment extends Fragment {

    private static final String LOG_TAG = AuthOptionsFragment.class.getSimpleName();

    /**
     * Request code for the lookup; onActivityResult sends only this code to handleGetAuthOptions
     * and passes every other code to the superclass.
     */
    private static final int RC_GET_AUTH_OPTIONS = 9000;
    private static final int RC_SIGN_IN_AZURE_AD = 9001;
    private static final int RC_SIGN_IN_GSUITE = 9002;

    /**
     * Bundle key that newInstance writes the initial user name under and onCreate reads it back
     * from.
     */
    private static final String ARG_USER_NAME = "UserName";

    /**
     * User name sent to the lookup and returned to the listener; onCreate sets it from the
     * arguments and each sign-in click overwrites it.
     */
    private String mUserName;

    /**
     * Host activity, set by the cast in onAttach and null after onDetach.
     */
    private OnAuthOptionsListener mOnAuthOptionsListener;
    /**
     * Cached in onCreate so the text watcher and startGetAuthOptions can look up strings.
     */
    private Resources mResources;

    TextInputLayout mUserNameTextInputLayout;
    TextInputEditText mUserNameEditText;
    Button mSignInButton;

    public AuthOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment AuthOptionsFragment.
     */
    public static AuthOptionsFragment newInstance(String userName) {
        // Passing the name through setArguments rather than a field keeps it available when the
        // framework recreates the fragment with its saved arguments.
        AuthOptionsFragment fragment = new AuthOptionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, userName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the empty constructor has no arguments, so mUserName stays null
        // until the first click.
        if (getArguments() != null) {
            mUserName = getArguments().getString(ARG_USER_NAME);
        }
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_auth_options, container, false);
        initializeUI(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a RuntimeException when the host does not implement
            // OnAuthOptionsListener, so handleGetAuthOptions can call the listener without a type
            // check.
            mOnAuthOptionsListener = (OnAuthOptionsListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener and OnSignInListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity once detached.
        mOnAuthOptionsListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_GET_AUTH_OPTIONS:
                handleGetAuthOptions(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the authentication options retrieved for a user.
     */
    public interface OnAuthOptionsListener {
        void onAuthOptions(AuthOptions authOptions, String userName);
    }

    private void initializeUI(final View view) {
        mUserNameTextInputLayout = (TextInputLayout) view.findViewById(R.id.tilUserName);
        mUserNameEditText = (TextInputEditText) view.findViewById(R.id.tietUserName);
        // Re-checks the trimmed text on every edit: invalid text shows the error and disables
        // sign-in, valid text clears the error and enables it. This relies on mSignInButton, which
        // is assigned further down, being set before the first edit.
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (!FieldValidator.isUpn(charSequence.toString().trim())) {
                    mUserNameTextInputLayout.setError(mResources.getString(R.string.error_invalid_upn));
                    mSignInButton.setEnabled(false);
                } else {
                    mUserNameTextInputLayout.setError(null);
                    mSignInButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, only non-empty invalid text gets the error, so leaving an empty
                // field shows nothing; the button state is left to the text watcher.
                if (!hasFocus) {
                    String userName = mUserNameEditText.getText().toString().trim();
                    if (!userName.isEmpty()) {
                        if (!FieldValidator.isUpn(userName)) {
                            mUserNameTextInputLayout.setError(mResources.getString(R.string.error_invalid_upn));
                        }
                    }
                }
            }
        });

        mSignInButton = (Button) view.findViewById(R.id.btSignIn);
        mSignInButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // The trimmed field text replaces any name from the arguments, and this value is
                // the one sent and later passed to the listener.
                mUserName = mUserNameEditText.getText().toString().trim();
                startGetAuthOptions();
            }
        });

    }

    private void startGetAuthOptions() {
        // Reads the base URL stored under the prefs_router_base_url_key string; when none is
        // stored, an empty string is passed on.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final String baseUrl = preferences.getString(mResources.getString(R.string.prefs_router_base_url_key), "");
        final Intent actionIntent = AuthOptionsActivity.getAuthOptionsIntent(getActivity(), baseUrl, mUserName);
        // The answer arrives in onActivityResult under RC_GET_AUTH_OPTIONS.
        startActivityForResult(actionIntent, RC_GET_AUTH_OPTIONS);
    }

    private void handleGetAuthOptions(int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, is ignored and the listener is not
        // called.
        if (Activity.RESULT_OK == resultCode) {
            final String jsonResult = data.getStringExtra(AuthOptionsActivity.EXTRA_AUTH_OPTIONS);
            // Stays null if the JSON or the AuthOptions constructor throws. The exception is only
            // logged, so the listener then receives null and must accept it.
            AuthOptions authOptions = null;
            try {
                final JSONObject jsonObject = new JSONObject(jsonResult);
                authOptions = new AuthOptions(jsonObject);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
            mOnAuthOptionsListener.onAuthOptions(authOptions, mUserName);
        }
    }
}
