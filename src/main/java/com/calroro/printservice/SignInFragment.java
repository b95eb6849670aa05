/*
 * Sign-in screen that lets the user authenticate with a user name and password, or through Azure
 * AD or Google Workspace buttons when the supplied AuthOptions allow it. newInstance packs the
 * user name and the options, as JSON text, into the fragment arguments; onCreate unpacks them;
 * onCreateView builds the views. Because the views are built from mAuthOptions, the options must
 * be restored before the UI is created. Each button starts a sign-in activity for a result under
 * its own request code. onActivityResult routes the result by that code, and every handler parses
 * the returned auth-info JSON into an AuthInfo and passes it to the host activity, which onAttach
 * requires to implement OnSignInListener.
 */
package com.calroro.printservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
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

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends Fragment {

    private static final String LOG_TAG = SignInFragment.class.getSimpleName();

    /**
     * Request codes for the three sign-in activities; onActivityResult tells their results apart
     * only by these values, so they must stay distinct.
     */
    private static final int RC_SIGN_IN_IDENTITY = 9000;
    private static final int RC_SIGN_IN_AZURE_AD = 9001;
    private static final int RC_SIGN_IN_GOOGLE_WORKSPACE = 9002;

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_USER_NAME = "UserName";
    private static final String ARG_AUTH_OPTIONS = "AuthOptions";

    /**
     * Set from the arguments in onCreate and used to prefill the user-name field.
     */
    private String mUserName;
    /**
     * Decides in initializeUI whether the Azure AD and Google Workspace buttons appear, so
     * onCreate must restore it before onCreateView runs.
     */
    AuthOptions mAuthOptions;

    TextInputLayout mUserNameTextInputLayout;
    TextInputEditText mUserNameEditText;
    TextInputLayout mPasswordTextInputLayout;
    TextInputEditText mPasswordEditText;
    Button mSignInButton;
    Button mAzureAdButton;
    Button mGoogleWorkspaceButton;

    /**
     * The host activity, captured in onAttach and cleared in onDetach; handleSignIn reports every
     * successful activity result to it.
     */
    private OnSignInListener mSignInListener;

    /**
     * Cached in onCreate so the text and focus listeners can fetch error strings.
     */
    private Resources mResources;

    /**
     * Implemented by the host activity to receive the parsed credentials; authInfo is null when
     * the returned JSON could not be parsed.
     */
    public interface OnSignInListener {
        void onSignIn(AuthInfo authInfo);
    }

    public SignInFragment() {
    }

    /**
     * AuthOptions travel as JSON text because they are stored in the arguments Bundle as a string;
     * if toJson throws, the options key is simply left out of the arguments.
     */
    public static SignInFragment newInstance(String upn, AuthOptions authOptions) {
        SignInFragment f = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, upn);
        try {
            JSONObject json = authOptions.toJson();
            args.putString(ARG_AUTH_OPTIONS, json.toString());
        }
        catch (JSONException e) {

        }
        f.setArguments(args);
        return f;
    }

    /**
     * Rebuilds mAuthOptions from the JSON text written by newInstance; a JSON or parse failure is
     * caught and leaves mAuthOptions unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserName = getArguments().getString(ARG_USER_NAME);
            String options = getArguments().getString(ARG_AUTH_OPTIONS);
            try {
                JSONObject json = new JSONObject(options);
                mAuthOptions = new AuthOptions(json);
            }
            catch (JSONException | ParseException e) {

            }
        }

        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        initializeUI(rootView);
        return rootView;
    }

    /**
     * Runs before onCreate; a host that does not implement OnSignInListener fails here with a
     * RuntimeException rather than later, when a result arrives.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mSignInListener = (OnSignInListener) context;
        }
        catch (ClassCastException e) {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener and OnSignInListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSignInListener = null;
    }

    /**
     * Sends each activity result to the handler for the sign-in that started it; codes this
     * fragment did not issue go to the default Fragment handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN_IDENTITY:
                handleIdentitySignIn(resultCode, data);
                break;
            case RC_SIGN_IN_AZURE_AD:
                handleAzureAdSignIn(resultCode, data);
                break;
            case RC_SIGN_IN_GOOGLE_WORKSPACE:
                handleGsuiteSignIn(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Looks up the views, wires up validation and click handling, and shows each external-provider
     * button only when mAuthOptions reports that provider.
     */
    private void initializeUI(View rootView) {
        mUserNameTextInputLayout = rootView.findViewById(R.id.tilUserName);
        mUserNameEditText = rootView.findViewById(R.id.tietUserName);
        // The name is set before the watcher is attached, so this prefill triggers no validation;
        // the watcher uses mSignInButton and the password views, which are not looked up until
        // further down.
        mUserNameEditText.setText(mUserName);
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Revalidates the trimmed text on every keystroke. The sign-in button is enabled only
            // when the name is a valid UPN and the password has no error and is not blank; for
            // example, a valid name with an empty password leaves the button disabled.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String upn = s.toString().trim();
                if (!FieldValidator.isUpn(upn)) {
                    mUserNameTextInputLayout.setError(mResources.getString(R.string.error_invalid_upn));
                    mSignInButton.setEnabled(false);
                } else {
                    mUserNameTextInputLayout.setError(null);
                    mSignInButton.setEnabled(mPasswordTextInputLayout.getError() == null &&
                            !mPasswordEditText.getText().toString().trim().isEmpty());
                }
            }
        });
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On losing focus, flags a non-empty invalid name; an empty field gets no error.
                // Only the text watcher clears the error, once the name becomes valid.
                if (!b) {
                    String upn = mUserNameEditText.getText().toString().trim();
                    if (!upn.isEmpty()) {
                        if (!FieldValidator.isUpn(upn)) {
                            mUserNameTextInputLayout.setError(mResources.getString(R.string.error_invalid_upn));
                        }
                    }
                }
            }
        });

        mPasswordTextInputLayout = rootView.findViewById(R.id.tilPassword);
        mPasswordEditText = rootView.findViewById(R.id.tietPassword);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Mirror of the user-name watcher: an invalid password disables the button, and a
            // valid one enables it only if the name has no error and is not blank.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = s.toString().trim();
                if (!FieldValidator.isPassword(password)) {
                    mPasswordTextInputLayout.setError(mResources.getString(R.string.error_invalid_password));
                    mSignInButton.setEnabled(false);
                } else {
                    mPasswordTextInputLayout.setError(null);
                    mSignInButton.setEnabled(mUserNameTextInputLayout.getError() == null &&
                            !mUserNameEditText.getText().toString().trim().isEmpty());
                }
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Same check on losing focus as for the user name: a blank password is not
                // flagged.
                if (!b) {
                    String password = mPasswordEditText.getText().toString().trim();
                    if (!password.isEmpty()) {
                        if (!FieldValidator.isPassword(password)) {
                            mPasswordTextInputLayout.setError(mResources.getString(R.string.error_invalid_password));
                        }
                    }
                }
            }
        });

        mSignInButton = rootView.findViewById(R.id.btSignIn);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user name is trimmed, the same way the validator saw it; the password is
                // sent as typed.
                String upn = mUserNameEditText.getText().toString().trim();
                String pw = mPasswordEditText.getText().toString();
                startIdentitySignIn(upn, pw);
            }
        });

        mAzureAdButton = rootView.findViewById(R.id.btnAzureAd);
        // Only a visible provider button gets a click listener; a hidden one has none.
        if (mAuthOptions.hasAzureAdIdp()) {
            mAzureAdButton.setVisibility(View.VISIBLE);
            mAzureAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAzureAdSignIn();
                }
            });
        }
        else {
            mAzureAdButton.setVisibility(View.GONE);
        }

        mGoogleWorkspaceButton = rootView.findViewById(R.id.btnGsuite);
        if (mAuthOptions.hasGoogleWorkspaceIdp()) {
            mGoogleWorkspaceButton.setVisibility(View.VISIBLE);
            mGoogleWorkspaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGoogleWorkspaceSignIn();
                }
            });
        }
        else {
            mGoogleWorkspaceButton.setVisibility(View.GONE);
        }
    }

    /**
     * The credentials go to IdentitySignInActivity through the intent built by getSignInIntent;
     * its result comes back under RC_SIGN_IN_IDENTITY.
     */
    private void startIdentitySignIn(String upn, String password) {
        Activity activity = getActivity();
        Intent intent = IdentitySignInActivity.getSignInIntent(activity, upn, password);
        startActivityForResult(intent, RC_SIGN_IN_IDENTITY);
    }

    private void startAzureAdSignIn() {
        Intent intent = new Intent(getActivity(), AzureAdSignInActivity.class);
        // true asks the shared Azure AD activity to sign in; SignOutFragment launches the same
        // activity with false.
        intent.putExtra(AzureAdSignInActivity.EXTRA_SIGNING_IN, true);
        startActivityForResult(intent, RC_SIGN_IN_AZURE_AD);
    }

    /**
     * Unlike the sign-out path, which passes false, no EXTRA_SIGNING_IN extra is set here.
     */
    private void startGoogleWorkspaceSignIn() {
        Intent intent = new Intent(getActivity(), GoogleSignInActivity.class);
        startActivityForResult(intent, RC_SIGN_IN_GOOGLE_WORKSPACE);
    }

    /**
     * Only RESULT_OK is acted on, so a cancelled or failed sign-in never calls the listener. All
     * three handlers read the same SignInActivity.EXTRA_AUTH_INFO extra.
     */
    private void handleIdentitySignIn(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            String json = data.getStringExtra(SignInActivity.EXTRA_AUTH_INFO);
            handleSignIn(json);
        }
    }

    private void handleAzureAdSignIn(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            String json = data.getStringExtra(SignInActivity.EXTRA_AUTH_INFO);
            handleSignIn(json);
        }
    }

    private void handleGsuiteSignIn(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            String json = data.getStringExtra(SignInActivity.EXTRA_AUTH_INFO);
            handleSignIn(json);
        }
    }

    /**
     * Parses the returned JSON into an AuthInfo. Any exception thrown while parsing is logged, and
     * the listener is still called, with a null AuthInfo.
     */
    private void handleSignIn(String json) {
        AuthInfo authInfo = null;
        try {
            authInfo = new AuthInfo(new JSONObject(json));
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.toString());
        }
        mSignInListener.onSignIn(authInfo);
    }
}
