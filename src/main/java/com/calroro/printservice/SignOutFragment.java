/*
 * Sign-out screen that shows the current user name and a sign-out button. The cloud type passed to
 * newInstance chooses the path. Azure AD and Google Workspace sign-outs launch their provider
 * activity for a result and notify the host only on RESULT_OK, while any other type notifies the
 * host at once. The host activity must implement OnSignOutListener, which onAttach checks.
 */
package com.calroro.printservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SignOutFragment extends Fragment {

    /**
     * Request codes for the two provider sign-out activities, matched in onActivityResult.
     */
    private static final int RC_SIGN_OUT_AZURE_AD = 9001;
    private static final int RC_SIGN_OUT_GSUITE = 9002;

    private static final String ARG_USER_NAME = "UserName";
    private static final String ARG_CLOUD_TYPE = "CloudType";

    private String mUserName;
    /**
     * Compared against the IdentityProvider type constants in signOut; Bundle.getInt yields 0 when
     * the argument is missing.
     */
    private int mCloudType;

    private TextView mUserNameTextView;
    private Button mSignOutButton;

    /**
     * Host activity callback, set in onAttach and cleared in onDetach.
     */
    private OnSignOutListener mSignOutListener;

    public interface OnSignOutListener {
        void onSignOut();
    }

    public SignOutFragment() {
    }

    public static SignOutFragment newInstance(String upn, int cloudType) {
        SignOutFragment f = new SignOutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, upn);
        args.putInt(ARG_CLOUD_TYPE, cloudType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserName = getArguments().getString(ARG_USER_NAME);
            mCloudType = getArguments().getInt(ARG_CLOUD_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_out, container, false);
        initializeUI(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mSignOutListener = (OnSignOutListener) context;
        }
        catch (ClassCastException e) {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener and OnSignOutListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSignOutListener = null;
    }

    /**
     * Routes provider sign-out results by request code; unknown codes go to the default Fragment
     * handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_OUT_AZURE_AD:
                handleAzureAdSignOut(resultCode, data);
                break;
            case RC_SIGN_OUT_GSUITE:
                handleGsuiteSignOut(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void initializeUI(View rootView) {
        mUserNameTextView = rootView.findViewById(R.id.tvUserName);
        mSignOutButton = rootView.findViewById(R.id.btnSignOut);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        mUserNameTextView.setText(mUserName);
    }

    /**
     * Public, so callers other than the button can trigger sign-out with the same provider choice.
     */
    public void signOut() {
        // Any other type signs out of identity sign-in.
        switch (mCloudType) {
            case IdentityProvider.IDP_TYPE_AZURE_AD:
                startAzureAdSignOut();
                break;
            case IdentityProvider.IDP_TYPE_GOOGLE_WORKSPACE:
                startGsuiteSignOut();
                break;
            default:
                startIdentitySignOut();
                break;
        }
    }

    /**
     * Identity sign-out has no activity to run, so the host is told directly.
     */
    private void startIdentitySignOut() {
        mSignOutListener.onSignOut();
    }

    private void startAzureAdSignOut() {
        Intent intent = new Intent(getActivity(), AzureAdSignInActivity.class);
        // false tells the shared sign-in activity to sign out instead.
        intent.putExtra(AzureAdSignInActivity.EXTRA_SIGNING_IN, false);
        startActivityForResult(intent, RC_SIGN_OUT_AZURE_AD);
    }

    private void startGsuiteSignOut() {
        Intent intent = new Intent(getActivity(), GoogleSignInActivity.class);
        intent.putExtra(GoogleSignInActivity.EXTRA_SIGNING_IN, false);
        startActivityForResult(intent, RC_SIGN_OUT_GSUITE);
    }

    /**
     * A cancelled or failed provider sign-out leaves the host uncalled; the returned data is not
     * read.
     */
    private void handleAzureAdSignOut(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            mSignOutListener.onSignOut();
        }
    }

    private void handleGsuiteSignOut(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            mSignOutListener.onSignOut();
        }
    }
}
